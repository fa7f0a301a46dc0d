// Stand-in for the host platform's service dispatch: calls kd.<cloud>.<app>.mservice.<service>Impl,
// choosing the method by name and argument count and converting each argument with fastjson.
package kd.bos.servicehelper;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        try {
            Class<?> type = Class.forName("kd." + cloud + "." + app + ".mservice." + service + "Impl");
            return invoke(type.getDeclaredConstructor().newInstance(), method, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no service " + service + "." + method, e);
        }
    }

    public static Object invoke(Object target, String method, Object... args) throws ReflectiveOperationException {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                Object[] converted = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    converted[i] = TypeUtils.cast(args[i], m.getGenericParameterTypes()[i], ParserConfig.getGlobalInstance());
                }
                try {
                    return m.invoke(target, converted);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
                }
            }
        }
        throw new NoSuchMethodException(method);
    }
}
