/*
 * Builds program guide entries either from explicit values or from a gateway program record,
 * turning the gateway's numeric genre codes and minimum age into the string forms this model
 * stores. The gateway constructor copies the plain fields, passes the genre list through a
 * two-level nibble lookup and passes the age through a DVB rating builder. Some genres are added
 * only when TvInputUtils reports a version above API_21, so the same input can give different
 * genre strings on different devices. Fields are public and mutable.
 */
package de.brilario.apptvinputservice.model;

import android.annotation.TargetApi;
import android.media.tv.TvContentRating;
import android.media.tv.TvContract;
import android.os.Build;

import de.brilario.appinarisgateway.model.GatewayClientProgram;
import de.brilario.apptvinputservice.TvInputUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TvInputProgram {
    public Integer mId;
    public Integer mChannelId;
    public String mTitle;
    public String mShortDescription;
    public String mLongDescription;
    public Long mStartTimeUtcMillis;
    public Long mEndTimeUtcMillis;
    public String mCanonicalGenre;
    public String mContentRating;

    /**
     * Creates a program with empty default values.
     */
    public TvInputProgram() {
        // Placeholder values of -1 ids, empty texts and zero times mean no field is null after
        // this constructor.
        this.mId = -1;
        this.mChannelId = -1;
        this.mTitle = "";
        this.mShortDescription = "";
        this.mLongDescription = "";
        this.mStartTimeUtcMillis = 0l;
        this.mEndTimeUtcMillis = 0l;
        this.mCanonicalGenre = "";
        this.mContentRating = "";
    }

    public TvInputProgram (
            Integer id,
            Integer channelId,
            String title,
            String shortDescription,
            Long startTimeUtcMillis,
            Long endTimeUtcMillis,
            String canonicalGenre,
            String contentRating)
    {
        // This constructor never sets mLongDescription, so it stays null unless the nine-argument
        // form below fills it in.
        this.mId = id;
        this.mChannelId = channelId;
        this.mTitle = title;
        this.mShortDescription = shortDescription;
        this.mStartTimeUtcMillis = startTimeUtcMillis;
        this.mEndTimeUtcMillis = endTimeUtcMillis;
        this.mCanonicalGenre = canonicalGenre;
        this.mContentRating = contentRating;
    }

    public TvInputProgram (
            Integer id,
            Integer channelId,
            String title,
            String shortDescription,
            String longDescription,
            Long startTimeUtcMillis,
            Long endTimeUtcMillis,
            String canonicalGenre,
            String contentRating)
    {
        // Delegating first keeps the eight shared assignments in one place; the long description
        // is the only extra field.
        this(id, channelId, title, shortDescription, startTimeUtcMillis, endTimeUtcMillis, canonicalGenre, contentRating);
        this.mLongDescription = longDescription;
    }

    public TvInputProgram(GatewayClientProgram gateway) {
        this.mId = gateway.getId();
        this.mChannelId = gateway.getChannelId();
        this.mTitle = gateway.getTitle();
        this.mShortDescription = gateway.getShortDescription();
        this.mLongDescription = gateway.getLongDescription();
        this.mStartTimeUtcMillis = gateway.getStartTimeUtcMillis();
        this.mEndTimeUtcMillis = gateway.getEndTimeUtcMillis();
        this.mCanonicalGenre = retrieveCanonicalGenreFromList(gateway.getGenresList());
        this.mContentRating = retrieveDvbContentRating(gateway.getMinAge());
    }

    /**
     * Maps a minimum age to a flattened DVB rating under the com.android.tv domain. Ages 4 through
     * 18 keep their own value, so 12 gives the rating DVB_12. Any age above 18 is capped to
     * DVB_18, and ages below 4, including 0 and negatives, give an empty string, meaning no
     * rating.
     */
    private String retrieveDvbContentRating(int minAge) {
        String contentRating;
        if (minAge >= 4 && minAge <= 18) {
            TvContentRating rating = TvContentRating.createRating("com.android.tv",
                    "DVB", "DVB_" + minAge);
            contentRating = rating.flattenToString();
        } else if (minAge > 18) {
            TvContentRating rating = TvContentRating.createRating("com.android.tv",
                    "DVB", "DVB_18");
            contentRating = rating.flattenToString();
        } else {
            contentRating = "";
        }
        return contentRating;
    }

    /**
     * The annotation only affects lint checks, not runtime behaviour; which genres get added
     * depends solely on the explicit getApiVersion tests inside.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private String retrieveCanonicalGenreFromList(List<Integer> genresList) {

        // The result is a comma-terminated list of genre names, or the empty string when the list
        // is null or empty, or when it yields no known genre.
        String canonicalGenre;

        // Create a Hashset to store the genres
        Set<String> canonicalGenres = new HashSet<>();

        // Null and empty lists both return an empty string without touching the set.
        if (genresList == null) {
            canonicalGenre = "";
        } else if (genresList.size() == 0) {
            canonicalGenre = "";
        } else {
            for (int i = 0; i < genresList.size(); i++) {
                // Only the low eight bits of each code matter: 0x14 splits into level 1 = 1 and
                // level 2 = 4, and any bits above 0xFF are dropped by the mask. A null element in
                // the list throws NullPointerException when it is unboxed here.
                int genre = genresList.get(i);
                // filter the level 1 digit
                int nibble_level_1 = (genre & 0xF0) >> 4;
                // filter the level 2 digit
                int nibble_level_2 = genre & 0x0F;


                // Adding to a set means codes that map to the same name, such as 0x15 and 0x16
                // both giving DRAMA, appear only once in the result.
                switch(nibble_level_1) {
                    case 1: {
                        // Within category 1, subcategory 4 gives COMEDY, 5 and 6 give DRAMA, and
                        // every other subcategory, including 0, falls back to MOVIES.
                        switch (nibble_level_2) {
                            case 4:
                                canonicalGenres.add(TvContract.Programs.Genres.COMEDY);
                                break;
                            case 5:
                                canonicalGenres.add(TvContract.Programs.Genres.DRAMA);
                                break;
                            case 6:
                                canonicalGenres.add(TvContract.Programs.Genres.DRAMA);
                                break;
                            default:
                                canonicalGenres.add(TvContract.Programs.Genres.MOVIES);
                                break;
                        }
                        break;
                    }
                    case 2: {
                        // Every subcategory of category 2 maps to NEWS, so 0x20 through 0x2F all
                        // give the same genre.
                        canonicalGenres.add(TvContract.Programs.Genres.NEWS);
                        break;
                    }
                    case 3: {
                        // Only 0x31 gives GAMING; all other category 3 codes go through the
                        // version-gated ENTERTAINMENT branch.
                        switch (nibble_level_2) {
                            case 1:
                                canonicalGenres.add(TvContract.Programs.Genres.GAMING);
                                break;
                            default:
                                // ENTERTAINMENT, MUSIC, ARTS, TECH_SCIENCE and LIFE_STYLE are
                                // added only when TvInputUtils.getApiVersion() is above API_21; on
                                // lower versions those genres are dropped without any substitute.
                                if (TvInputUtils.getApiVersion() > TvInputUtils.API_21) {
                                    canonicalGenres.add(TvContract.Programs.Genres.ENTERTAINMENT);
                                }
                                break;
                        }
                        break;
                    }
                    case 4: {
                        canonicalGenres.add(TvContract.Programs.Genres.SPORTS);
                        break;
                    }
                    case 5: {
                        canonicalGenres.add(TvContract.Programs.Genres.FAMILY_KIDS);
                        break;
                    }
                    case 6: {
                        if (TvInputUtils.getApiVersion() > TvInputUtils.API_21) {
                            canonicalGenres.add(TvContract.Programs.Genres.MUSIC);
                        }
                        break;
                    }
                    case 7: {
                        if (TvInputUtils.getApiVersion() > TvInputUtils.API_21) {
                            canonicalGenres.add(TvContract.Programs.Genres.ARTS);
                        }
                        break;
                    }
                    case 9: {
                        // Category 9 splits three ways: 0x91 gives ANIMAL_WILDLIFE, 0x92 gives
                        // TECH_SCIENCE on newer versions and nothing otherwise, and all other
                        // subcategories give EDUCATION.
                        switch (nibble_level_2) {
                            case 1:
                                canonicalGenres.add(TvContract.Programs.Genres.ANIMAL_WILDLIFE);
                                break;
                            case 2:
                                if (TvInputUtils.getApiVersion() > TvInputUtils.API_21) {
                                    canonicalGenres.add(TvContract.Programs.Genres.TECH_SCIENCE);
                                }
                                break;
                            default:
                                canonicalGenres.add(TvContract.Programs.Genres.EDUCATION);
                                break;
                        }
                        break;
                    }
                    case 10: {
                        // In category 10, 0xA1 gives TRAVEL, 0xA6 gives SHOPPING, and any other
                        // subcategory gives the version-gated LIFE_STYLE.
                        switch (nibble_level_2) {
                            case 1:
                                canonicalGenres.add(TvContract.Programs.Genres.TRAVEL);
                                break;
                            case 6:
                                canonicalGenres.add(TvContract.Programs.Genres.SHOPPING);
                                break;
                            default:
                                if (TvInputUtils.getApiVersion() > TvInputUtils.API_21) {
                                    canonicalGenres.add(TvContract.Programs.Genres.LIFE_STYLE);
                                }
                                break;
                        }
                        break;
                    }
                    // Categories 0, 8 and 11 through 15 have no mapping and contribute nothing.
                    default:
                        break;
                }
            }
            
            // Starts empty so the loop can append to it; with no collected genres the method
            // returns this empty string.
            canonicalGenre = "";

            // Create a list of genres separated by comma
            Iterator<String> iterator = canonicalGenres.iterator();
            // Each genre is followed by a comma, including the last one, and the order follows
            // HashSet iteration rather than input order. For example, COMEDY and NEWS together
            // give either "COMEDY,NEWS," or "NEWS,COMEDY,".
            while (iterator.hasNext()) {
                String nextGenre = iterator.next() + ",";
                canonicalGenre = canonicalGenre + nextGenre;
            }
        }

        return canonicalGenre;
    }

    @Override
    public String toString() {
        // Short description, genre and content rating are left out of this text.
        return "Program{" +
                "mId=" + mId +
                ", mChannelId=" + mChannelId +
                ", mTitle='" + mTitle + '\'' +
                ", mLongDescription='" + mLongDescription + '\'' +
                ", mStartTimeUtcMillis=" + mStartTimeUtcMillis +
                ", mEndTimeUtcMillis=" + mEndTimeUtcMillis +
                '}';
    }
}
