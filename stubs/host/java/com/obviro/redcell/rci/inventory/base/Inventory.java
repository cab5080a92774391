// Stand-in for the host platform: the inventory, one in-memory store of objects by OID.
package com.obviro.redcell.rci.inventory.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Inventory implements IDSObjectMgr57, IDSIManager {
    public static final String ENTITY_TYPE = "RCDSI-EntityTypeDefinition";
    private static final Map<String, InvObject> OBJECTS = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());

    public static <T extends InvObject> T save(T object) {
        if (object.getOID() == null) {
            object.setOID(object.getType() + "::" + Long.toString(IDS.incrementAndGet(), 36));
        }
        object.isNew = false;
        OBJECTS.put(object.getOID(), object);
        return object;
    }

    public static InvObject get(String oid) {
        return oid == null ? null : OBJECTS.get(oid);
    }

    public static void remove(String oid) {
        OBJECTS.remove(oid);
    }

    public static List<InvObject> all() {
        return new ArrayList<>(OBJECTS.values());
    }

    @Override
    public IInvObject54 createInvObject(String type) {
        return ENTITY_TYPE.equals(type) ? new EntityType() : new InvObject(type);
    }

    @Override
    public IInvObject54 getInvObject(String type, String oid) throws InvException {
        InvObject object = get(oid);
        if (object == null || !object.getType().equals(type)) {
            throw new InvException("No " + type + " " + oid);
        }
        return object;
    }

    @Override
    public void saveInvObject(IInvObject54 object) {
        save((InvObject) object);
    }

    @Override
    public void saveInvObject(IInvObject54 object, String jobId) {
        save((InvObject) object);
    }

    @Override
    public void saveInvObject(IInvObject54 object, IInvTxn txn, String jobId) {
        ((InvDataUtilFactory57.Txn) txn).add((InvObject) object);
    }

    @Override
    public void deleteInvObject(String type, String oid) throws InvException {
        getInvObject(type, oid);
        remove(oid);
    }

    @Override
    public List<IInvObject54> getInvObjects(String type, List<String> oids) throws InvException {
        List<IInvObject54> objects = new ArrayList<>();
        for (String oid : oids) {
            objects.add(getInvObject(type, oid));
        }
        return objects;
    }
}
