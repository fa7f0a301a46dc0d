// Stand-in for the host platform's push channel: prints each push and keeps it.
package kd.bos.servicehelper.pushMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.message.PushMessage;

public class PushServiceHelper {
    public static final List<PushMessage> PUSHED = new CopyOnWriteArrayList<>();

    public static void push(PushMessage message) {
        PUSHED.add(message);
        System.out.println("push " + message.getPageId() + " " + message.getContent());
    }
}
