/*
 * Carries one scheduled program between Android components as a mutable Parcelable: ids for the
 * program and its channel, a title, short and long descriptions, start and end times in UTC
 * milliseconds, a minimum age and a list of genre ids. Three constructors chain from fewest to
 * most arguments, each calling the shorter one before setting its extra fields. writeToParcel and
 * the private Parcel constructor must handle the fields in the same order, and parceling turns
 * boxed values into primitives, so nulls need not survive a round trip. Programs are matched and
 * hashed by id only.
 */
package de.brilario.appinarisgateway.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GatewayClientProgram implements Parcelable {

    private Integer mId;
    private Integer mChannelId;
    private String mTitle;
    private String mShortDescription;
    private String mLongDescription;
    private Long mStartTimeUtcMillis;
    private Long mEndTimeUtcMillis;
    private Integer mMinAge;
    private List<Integer> mGenresList;
    
    /**
     * Sets only the five core fields; the descriptions, genre list and minimum age stay null.
     */
    public GatewayClientProgram(Integer id,
                                Integer channelId,
                                String title,
                                Long startTimeUtcMillis,
                                Long endTimeUtcMillis) {
        mId = id;
        mChannelId = channelId;
        mTitle =title;
        mStartTimeUtcMillis = startTimeUtcMillis;
        mEndTimeUtcMillis = endTimeUtcMillis;
    }

    /**
     * The genre list is stored as passed, not copied, so later changes by the caller show through
     * getGenresList; the long description stays null.
     */
    public GatewayClientProgram(Integer id,
                                Integer channelId,
                                String title,
                                String shortDescription,
                                Long startTimeUtcMillis,
                                Long endTimeUtcMillis,
                                List<Integer> inarisGenres,
                                Integer minAge) {
        this(id, channelId, title, startTimeUtcMillis, endTimeUtcMillis);
        mShortDescription = shortDescription;
        mGenresList = inarisGenres;
        mMinAge = minAge;
    }

    /**
     * Delegates to the eight-argument constructor, then adds the long description.
     */
    public GatewayClientProgram(Integer id,
                                Integer channelId,
                                String title,
                                String shortDescription,
                                String longDescription,
                                Long startTimeUtcMillis,
                                Long endTimeUtcMillis,
                                List<Integer> inarisGenres,
                                Integer minAge) {
        this(id, channelId, title, shortDescription, startTimeUtcMillis, endTimeUtcMillis, inarisGenres, minAge);
        mLongDescription = longDescription;
    }

    public Integer getId() {
        return mId;
    }

    public void setId(Integer id) {
        mId = id;
    }

    public Integer getChannelId() {
        return mChannelId;
    }

    public void setChannelId(Integer channelId) {
        mChannelId = channelId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getShortDescription() {
        return mShortDescription;
    }

    public void setShortDescription(String shortDescription) {
        mShortDescription = shortDescription;
    }

    public String getLongDescription() {
        return mLongDescription;
    }

    public void setLongDescription(String longDescription) {
        mLongDescription = longDescription;
    }

    public Long getStartTimeUtcMillis() {
        return mStartTimeUtcMillis;
    }

    public void setStartTimeUtcMillis(Long startTimeUtcMillis) {
        mStartTimeUtcMillis = startTimeUtcMillis;
    }

    public Long getEndTimeUtcMillis() {
        return mEndTimeUtcMillis;
    }

    public void setEndTimeUtcMillis(Long endTimeUtcMillis) {
        mEndTimeUtcMillis = endTimeUtcMillis;
    }

    /**
     * Returns the stored list itself, or null for a program built with the five-argument
     * constructor and never given a list.
     */
    public List<Integer> getGenresList() {
        return mGenresList;
    }

    public void setGenresList(List<Integer> genresList) {
        mGenresList = genresList;
    }

    public Integer getMinAge() {
        return mMinAge;
    }

    public void setMinAge(Integer minAge) {
        mMinAge = minAge;
    }

    /**
     * Mirrors writeToParcel field by field; the id, channel id and both times come back non-null
     * because they travel as primitives.
     */
    private GatewayClientProgram(Parcel in) {
        mId = in.readInt();
        mChannelId = in.readInt();
        mTitle = in.readString();
        mShortDescription = in.readString();
        mLongDescription = in.readString();
        mStartTimeUtcMillis = in.readLong();
        mEndTimeUtcMillis = in.readLong();
        // same order as writeToParcel: genre list before min age
        mGenresList = new ArrayList<>();
        // readList appends into the fresh list, so a program written with a null genre list
        // arrives with an empty list rather than null.
        in.readList(mGenresList, Integer.class.getClassLoader());
        // A null minimum age was written as 0, so it comes back as 0: a program built with minAge
        // null reads back with getMinAge() returning 0, yet still equals the original because only
        // ids are compared.
        mMinAge = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeInt and writeLong unbox their Integer and Long fields, so a null id, channel id,
        // start or end time throws NullPointerException here; a minimum age left null by the
        // five-argument constructor is written as 0, the age of a program without one.
        dest.writeInt(mId);
        dest.writeInt(mChannelId);
        dest.writeString(mTitle);
        dest.writeString(mShortDescription);
        dest.writeString(mLongDescription);
        dest.writeLong(mStartTimeUtcMillis);
        dest.writeLong(mEndTimeUtcMillis);
        // The genre list sits right after the end time; readList in the Parcel constructor depends
        // on this position, just before the minimum age.
        dest.writeList(mGenresList);
        dest.writeInt(mMinAge != null ? mMinAge : 0);
    }

    public static final Creator<GatewayClientProgram> CREATOR = new Creator<GatewayClientProgram>() {
        @Override
        public GatewayClientProgram createFromParcel(Parcel in) {
            return new GatewayClientProgram(in);
        }

        @Override
        public GatewayClientProgram[] newArray(int size) {
            return new GatewayClientProgram[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;

        if (obj instanceof GatewayClientProgram) {
            GatewayClientProgram o = (GatewayClientProgram) obj;
            // Equality uses only the program id; a null id throws NullPointerException. hashCode
            // follows the id too.
            isEqual = mId.equals(o.getId());
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        // Objects.hashCode returns 0 for a null id, so hashing does not throw even though equals
        // does.
        return Objects.hashCode(mId);
    }

    @Override
    public String toString() {
        // Lists every field, printing null for unset ones.
        return "GatewayClientProgram{" +
                "mId=" + mId +
                ", mChannelId=" + mChannelId +
                ", mTitle='" + mTitle + '\'' +
                ", mShortDescription='" + mShortDescription + '\'' +
                ", mLongDescription='" + mLongDescription + '\'' +
                ", mStartTimeUtcMillis=" + mStartTimeUtcMillis +
                ", mEndTimeUtcMillis=" + mEndTimeUtcMillis +
                ", mGenresList=" + mGenresList +
                ", mMinAge=" + mMinAge +
                '}';
    }

}
