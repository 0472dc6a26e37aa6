package standin;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import java.util.Arrays;
import java.util.Comparator;
import org.robolectric.Robolectric;

/**
 * Stand-in for Android's process start, which Robolectric does not do whole.
 * Robolectric 4.18.1 does not create the manifest's content providers (AndroidTestEnvironment's
 * installContentProviders flag is never switched on), so do what Android does at process start:
 * create every provider declared in the manifest, highest initOrder first.
 */
public final class ManifestProviders {
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void install(Application app) throws Exception {
        // FileProvider caches its roots (built from the first test's data dir) in a static map: forget them
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        if (providers == null) return;
        ProviderInfo[] sorted = providers.clone();
        Arrays.sort(sorted, Comparator.comparingInt((ProviderInfo p) -> p.initOrder).reversed());
        for (ProviderInfo p : sorted) {
            Class<? extends ContentProvider> c = (Class) Class.forName(p.name);
            Robolectric.buildContentProvider(c).create(p);
        }
    }
}
