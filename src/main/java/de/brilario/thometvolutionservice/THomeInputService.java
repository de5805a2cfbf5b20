package de.brilario.thometvolutionservice;

import de.brilario.apptvinputservice.TunerTvInputService;

/**
 * Service that implements the TvInputService on top of the tuner input service.
 */
public class THomeInputService extends TunerTvInputService {
    /**
     * Only supplies the log tag; all behaviour comes from TunerTvInputService.
     */
    public static final String TAG = "KabelTvInputService";
}
