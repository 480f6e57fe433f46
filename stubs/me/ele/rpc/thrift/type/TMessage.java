package me.ele.rpc.thrift.type;

/**
 * Stand-in for the maker's Thrift message header: name, message type and sequence id.
 */
public class TMessage {
    public final String name;
    public final byte type;
    public final int seqid;

    public TMessage(String name, byte type, int seqid) {
        this.name = name;
        this.type = type;
        this.seqid = seqid;
    }
}
