package com.garlano.magmanager.interfaces;

import com.garlano.magmanager.model.Magazine;

/**
 * Interface called when magazine it's refreshed
 */
public interface MagazineChangesHandler {
    /**
     * Receives the refreshed magazine itself, not only a change signal.
     */
    public void magazineChanged(Magazine magazine);
}
