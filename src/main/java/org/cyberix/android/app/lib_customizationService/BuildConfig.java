package org.cyberix.android.app.lib_customizationService;

public final class BuildConfig {
}
