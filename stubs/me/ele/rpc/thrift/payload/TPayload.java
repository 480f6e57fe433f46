/*
 * Writes kept values as one struct in ascending id order, each by its id's spec. A read with a
 * target hands it the whole struct; otherwise it keeps fields whose spec type matches the wire
 * type and skips the rest.
 */
package me.ele.rpc.thrift.payload;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import me.ele.rpc.thrift.protocol.TBinaryProtocol;
import me.ele.rpc.thrift.spec.TSpec;

import org.apache.thrift.TException;
import org.apache.thrift.TSerializable;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Stand-in for the maker's Thrift payload: a struct whose fields are kept by id, written and read
 * through libthrift's protocol. A payload made by of(target) reads the struct into the target.
 */
public class TPayload implements IPayload {
    private static final TStruct STRUCT = new TStruct("");
    private final Map<Integer, TSpec> specs = new HashMap<>();
    private final Map<Integer, Object> values = new TreeMap<>();
    private final TSerializable target;

    private TPayload(TSerializable target) {
        this.target = target;
    }

    public static TPayload newInstance() {
        return new TPayload(null);
    }

    public static TPayload of(TSerializable target) {
        return new TPayload(target);
    }

    @Override
    public void write(TBinaryProtocol protocol) throws TException {
        TProtocol out = protocol.getProtocol();
        out.writeStructBegin(STRUCT);
        for (Map.Entry<Integer, Object> value : values.entrySet()) {
            TSpec spec = specs.get(value.getKey());
            out.writeFieldBegin(new TField("", spec.getType(), value.getKey().shortValue()));
            spec.write(out, value.getValue());
            out.writeFieldEnd();
        }
        out.writeFieldStop();
        out.writeStructEnd();
    }

    @Override
    public void read(TBinaryProtocol protocol) throws TException {
        TProtocol in = protocol.getProtocol();
        if (target != null) {
            target.read(in);
            return;
        }
        // Values of an earlier read are dropped, so a field missing now reads as null.
        values.clear();
        in.readStructBegin();
        for (TField field = in.readFieldBegin(); field.type != TType.STOP; field = in.readFieldBegin()) {
            TSpec spec = specs.get((int) field.id);
            if (spec != null && spec.getType() == field.type) {
                values.put((int) field.id, spec.read(in));
            } else {
                TProtocolUtil.skip(in, field.type);
            }
            in.readFieldEnd();
        }
        in.readStructEnd();
    }

    @Override
    public void putSpec(int id, TSpec spec) {
        specs.put(id, spec);
    }

    @Override
    public Object get(int id) {
        return values.get(id);
    }
}
