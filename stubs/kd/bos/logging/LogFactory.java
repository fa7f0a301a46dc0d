// Stand-in for the host platform's log factory: writes to standard error, filling {} placeholders.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String msg, Object... args) { write("INFO", msg, args); }

            @Override
            public void error(String msg, Object... args) { write("ERROR", msg, args); }

            private void write(String level, String msg, Object... args) {
                StringBuilder sb = new StringBuilder(level).append(' ').append(type.getSimpleName()).append(": ");
                int from = 0;
                int i = 0;
                for (int at; msg != null && (at = msg.indexOf("{}", from)) >= 0 && i < args.length; from = at + 2) {
                    sb.append(msg, from, at).append(args[i++]);
                }
                sb.append(msg == null ? "null" : msg.substring(from));
                for (; i < args.length; i++) {
                    sb.append(' ').append(args[i]);
                }
                System.err.println(sb);
            }
        };
    }
}
