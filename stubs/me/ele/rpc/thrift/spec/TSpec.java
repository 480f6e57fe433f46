package me.ele.rpc.thrift.spec;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TType;

/**
 * Stand-in for the maker's Thrift field spec: how a field of a declared Java type is read and
 * written. Only boolean is declared by the callers, so only boolean is known.
 */
public class TSpec {
    private final byte type;

    private TSpec(byte type) {
        this.type = type;
    }

    public static TSpec of(Class<?> cls) {
        if (cls == boolean.class) {
            return new TSpec(TType.BOOL);
        }
        throw new IllegalArgumentException("No Thrift spec for " + cls);
    }

    public byte getType() {
        return type;
    }

    public Object read(TProtocol in) throws TException {
        return in.readBool();
    }

    public void write(TProtocol out, Object value) throws TException {
        out.writeBool((Boolean) value);
    }
}
