/*
 * Gives access to the system mount service through the MountService interface. On first use it
 * finds the service binder and its IMountService stub by reflection. It then wraps the resulting
 * object in a dynamic proxy that forwards each interface call to the method with the same name and
 * parameter types. The proxy is cached in a static field; if the lookup fails, nothing is cached
 * and the next call tries again.
 */
package de.valdario.viewneo.player.services.mount;

import android.content.Context;
import android.os.IBinder;

import de.valdario.viewneo.player.services.MountService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class MountServiceHelper {

    private static MountService sMountService;


    public static MountService getMountService(Context context) {
        if (sMountService == null) {
            Object mountServiceObject = getMountServiceObject();
            // Without the system's mount service there is nothing to wrap, and null is returned.
            if (mountServiceObject != null) {
                MountServiceInvocationHandler invocationHandler = new MountServiceInvocationHandler(mountServiceObject);
                sMountService = (MountService) Proxy.newProxyInstance(context.getClassLoader(), new Class[] { MountService.class }, invocationHandler);
            }
        }

        return sMountService;
    }


    /**
     * Replaces the cached service with any implementation; passing null makes the next
     * getMountService call look the service up again.
     */
    public static void setMountService(MountService mountService) {
        sMountService = mountService;
    }


    private static Object getMountServiceObject() {
        Object object = null;

        try {
            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getServiceMethod = serviceManagerClass.getMethod("getService", String.class);
            // Fetches the binder registered under the name mount; the class passed as receiver is
            // ignored because the method is static.
            IBinder service = (IBinder) getServiceMethod.invoke(serviceManagerClass, "mount");

            Class<?> iMountServiceStubClass = Class.forName("android.os.storage.IMountService$Stub");
            Method asInterfaceMethod = iMountServiceStubClass.getMethod("asInterface", IBinder.class);
            object = asInterfaceMethod.invoke(iMountServiceStubClass, service);
        } catch (Exception e) {
            // Any lookup failure is printed and yields a null result.
            e.printStackTrace();
        }

        return object;
    }


    private static class MountServiceInvocationHandler implements InvocationHandler {

        /**
         * `android.os.storage.IMountService` instance
         */
        private final Object mMountService;


        MountServiceInvocationHandler(Object mountService) {
            this.mMountService = mountService;
        }


        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                // Looked up anew on every call, so each MountService method must match a public
                // method of the runtime class by name and parameter types.
                Method runtimeMethod = this.mMountService.getClass().getMethod(method.getName(), method.getParameterTypes());

                return	runtimeMethod.invoke(this.mMountService, args);
            } catch (NoSuchMethodException e) {
                // A missing method is reported as UnsupportedOperationException naming the runtime
                // class and the method.
                throw new UnsupportedOperationException(this.mMountService.getClass().getName() + "." + method.getName() + "() method is not found.", e);
            }
        }

    }

}
