package com.garlano.agcrossselling2;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.garlano.agcrossselling2.action.AGCrossSelling2ActionManagerImp;
import com.garlano.agcrossselling2.action.AGCrossSelling2DialogDisplayerImp;
import com.garlano.agcrossselling2.action.AGCrossSelling2URLProcessorImp;
import com.garlano.agcrossselling2.attributesmatrix.AGCrossSelling2AttributesMatrixImp;
import com.garlano.agcrossselling2.context.AGCrossSelling2ContextManager;
import com.garlano.agcrossselling2.depedencylookup.AGCrossSelling2DependencyRegistry;
import com.garlano.agcrossselling2.developerinfo.AGCrossSelling2DeveloperInfo;
import com.garlano.agcrossselling2.gcm.AGCrossSelling2GCMManagerImp;
import com.garlano.agcrossselling2.server.AGCrossSelling2RemoteConnectionImp;
import com.garlano.agcrossselling2.server.AGCrossSelling2ServerBridge;
import com.garlano.agcrossselling2.state.AGCrossSelling2State;
import com.garlano.agcrossselling2.userinfo.AGCrossSelling2UserInfoImp;

/**
 * This class is the entry point to the Cross Selling 2.0 integration.
 */
public class AGCrossSelling2 {
    public static int AGCS2_VERSION_INT = 1040200;
    public static String AGCS2_VERSION_TEXT = "4.2.0";
    public static boolean AGCS2_DEBUG = false;
    private static AGCrossSelling2Manager manager;
    private static Looper agcsLooper;

    public static void setAgcsLooper(Looper agcsLooperP){
        agcsLooper = agcsLooperP;
    }

    public static Looper getAgcsLooper(){
        return agcsLooper;
    }

    /**
     * Start cross selling 2.0 based on the OST option provided.
     *
     * @param store The OST value.
     */
    public static void start(final long appKeyLong, final boolean shouldRegisterForPushNotifications, final AGCrossSelling2Store store, Context context, final String GCMSenderID) {
        // The context is set on the caller's thread on every call, before any work is posted.
        AGCrossSelling2ContextManager.getSingletonObject().setContext(context);
        // The first call creates the AGCS2 thread and builds the manager there. Later calls only
        // post start() to that same looper, which runs them after the manager is built.
        if (agcsLooper == null) {
            HandlerThread agcsHandlerThread = new HandlerThread("AGCS2");
            agcsHandlerThread.start();

            // Stored so that later start calls post to the thread that owns the manager.
            setAgcsLooper(agcsHandlerThread.getLooper());

            Handler agcsHandler = new Handler(agcsHandlerThread.getLooper());
            agcsHandler.post(new Runnable() {
                @Override
                public void run() {
                    // manager stays null until this runnable runs on the AGCS2 thread, not when
                    // start() returns.
                    manager = setupDependenciesAndCreateManager();
                    manager.setOst(store.getValue());
                    manager.setAppId(appKeyLong);
                    manager.setGCMSenderId(GCMSenderID);
                    manager.setShouldRegisterForPushNotifications(shouldRegisterForPushNotifications);
                    // The OST, app id, sender id and push flag are set before start() so that
                    // start sees them.
                    manager.start();
                }
            });

        } else {
            // Reuses the stored looper, so start() always runs on the thread that built the
            // manager.
            Handler agcsHandler = new Handler(AGCrossSelling2.getAgcsLooper());
            agcsHandler.post(new Runnable() {
                @Override
                public void run() {
                    manager.start();
                }
            });
        }
    }

    /**
     * This method instantiates all the dependencies and register them in the dependency registry, so
     * the manager can use them.
     *
     * @return AGCrossSelling2Manager
     */
    private static AGCrossSelling2Manager setupDependenciesAndCreateManager() {
        // Every dependency is registered before the manager is constructed, so the manager can
        // look them up from the registry.
        AGCrossSelling2DialogDisplayerImp dialogDisplayer = new AGCrossSelling2DialogDisplayerImp();
        AGCrossSelling2DependencyRegistry.register(dialogDisplayer, AGCrossSelling2DependencyRegistry.AGCS2_DEP_REG_DIALOG_DISPLAYER);

        AGCrossSelling2URLProcessorImp urlProcessor = new AGCrossSelling2URLProcessorImp();
        AGCrossSelling2DependencyRegistry.register(urlProcessor, AGCrossSelling2DependencyRegistry.AGCS2_DEP_REG_URL_PROCESSOR);

        AGCrossSelling2UserInfoImp userInfoProvider = new AGCrossSelling2UserInfoImp();
        AGCrossSelling2DependencyRegistry.register(userInfoProvider, AGCrossSelling2DependencyRegistry.AGCS2_DEP_USER_INFO);

        AGCrossSelling2DeveloperInfo developerInfoProvider = new AGCrossSelling2DeveloperInfo();
        AGCrossSelling2DependencyRegistry.register(developerInfoProvider, AGCrossSelling2DependencyRegistry.AGCS2_DEP_DEVELOPER_INFO);

        AGCrossSelling2AttributesMatrixImp attributesMatrix = new AGCrossSelling2AttributesMatrixImp();
        AGCrossSelling2DependencyRegistry.register(attributesMatrix, AGCrossSelling2DependencyRegistry.AGCS2_ATTRIBUTES_MATRIX);

        // The state wraps the attributes matrix, so the matrix must be created first.
        AGCrossSelling2State state = new AGCrossSelling2State(attributesMatrix);
        AGCrossSelling2DependencyRegistry.register(state, AGCrossSelling2DependencyRegistry.AGCS2_DEP_STATE);

        AGCrossSelling2RemoteConnectionImp remoteConnectionProvider = new AGCrossSelling2RemoteConnectionImp();
        AGCrossSelling2DependencyRegistry.register(remoteConnectionProvider, AGCrossSelling2DependencyRegistry.AGCS2_DEP_REG_REMOTE_CONNECTION);

        // The bridge is built around remoteConnectionProvider.
        AGCrossSelling2ServerBridge serverBridge = new AGCrossSelling2ServerBridge(remoteConnectionProvider);
        AGCrossSelling2DependencyRegistry.register(serverBridge, AGCrossSelling2DependencyRegistry.AGCS2_SERVER_BRIDGE);

        AGCrossSelling2ActionManagerImp actionManager = new AGCrossSelling2ActionManagerImp();
        AGCrossSelling2DependencyRegistry.register(actionManager, AGCrossSelling2DependencyRegistry.AGCS2_ACTION_MANAGER);

        AGCrossSelling2GCMManagerImp gcmManager = new AGCrossSelling2GCMManagerImp();
        AGCrossSelling2DependencyRegistry.register(gcmManager, AGCrossSelling2DependencyRegistry.AGCS2_GCM_MANAGER);

        AGCrossSelling2Manager manager = new AGCrossSelling2Manager();
        // The action manager reports to the manager, so the manager must exist before this call.
        actionManager.setDelegate(manager);

        return manager;
    }

    /**
     * OST values for the android platform.
     */
    public enum AGCrossSelling2Store {
        /**
         * OST code sent for the Google store.
         */
        AGCS2_GOOGLE_STORE(21);

        private int value;

        AGCrossSelling2Store(int value) {
            this.value = value;
        }

        /**
         * Widens the int code to a Long. For example, 21 becomes 21L for setOst.
         */
        public Long getValue() {
            return (long) value;
        }
    }
}
