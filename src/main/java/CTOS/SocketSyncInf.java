package CTOS;

/**
 * One CtLoader operation handed to its socket worker: the operation name and its argument.
 */
class SocketSyncInf {
    String funcName;
    String str;
}
