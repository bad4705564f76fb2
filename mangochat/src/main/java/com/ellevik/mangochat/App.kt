package com.ellevik.mangochat

import com.ellevik.mangochat.di.AppContainer

/** Simple service locator holding app-wide singletons. */
object App {
    /**
     * Assigned once at the top of main before the window opens; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
}
