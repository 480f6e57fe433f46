package me.ele.rpc.thrift.exception;

/**
 * Stand-in for the maker's Thrift application exception: libthrift's, filled from the server's
 * exception struct by TPayload.of(this).read(protocol).
 */
public class TApplicationException extends org.apache.thrift.TApplicationException {
    /**
     * The exception to throw, carrying the server's message and type.
     */
    public org.apache.thrift.TApplicationException getTException() {
        return this;
    }
}
