package org.selnonia.app.ui

/**
 * Stores whether the user chose to stay signed in.
 */
interface LoginPersistence {
    /**
     * Platforms supply their own storage; AppSettings may carry none.
     */
    var remember: Boolean
}
