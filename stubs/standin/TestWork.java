package standin;

import android.app.Application;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

/**
 * Stand-in for work-testing, which is not served for work-runtime 2.3.4: it does what its WorkManagerTestInitHelper does:
 * a fresh WorkManager per test (the static singleton would otherwise outlive Robolectric's per-test
 * Application and its closed database), workers run synchronously, in-memory database.
 */
public final class TestWork {
    public static WorkManager init(Application app) {
        Configuration cfg = new Configuration.Builder().setExecutor(Runnable::run).build();
        WorkManagerImpl wm = new WorkManagerImpl(app, cfg,
                new WorkManagerTaskExecutor(cfg.getTaskExecutor()), /* useTestDatabase */ true);
        WorkManagerImpl.setDelegate(wm);
        return wm;
    }
}
