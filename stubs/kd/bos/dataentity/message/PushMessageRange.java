// Stand-in for the host platform's push scope.
package kd.bos.dataentity.message;

public enum PushMessageRange {
    RootPage
}
