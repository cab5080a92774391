// Stand-in for the host platform: builder of VduRecord (edits the record in place), written from the plug-in's calls.
package com.obviro.rest.nfv.api.record.builders;

import com.obviro.rest.nfv.api.builders.RecordBuilder;
import com.obviro.rest.nfv.api.record.VduRecord;
import com.obviro.rest.nfv.api.record.VduStatus;
import com.obviro.rest.nfv.api.record.VnfcInstance;
import java.util.List;

public class VduRecordBuilder extends RecordBuilder<VduRecord, VduRecordBuilder> {
    public VduRecordBuilder() {
        this(new VduRecord());
    }

    public VduRecordBuilder(VduRecord record) {
        super(record);
    }

    public VduRecordBuilder oid(String oid) {
        return set("oid", oid);
    }

    public VduRecordBuilder name(String name) {
        return set("name", name);
    }

    public VduRecordBuilder vnfId(String vnfId) {
        return set("vnfId", vnfId);
    }

    public VduRecordBuilder descriptorId(String descriptorId) {
        return set("descriptorId", descriptorId);
    }

    public VduRecordBuilder virtualMachineId(String virtualMachineId) {
        return set("virtualMachineId", virtualMachineId);
    }

    public VduRecordBuilder equipmentOid(String equipmentOid) {
        return set("equipmentOid", equipmentOid);
    }

    public VduRecordBuilder serviceOid(String serviceOid) {
        return set("serviceOid", serviceOid);
    }

    public VduRecordBuilder ipAddress(String ipAddress) {
        return set("ipAddress", ipAddress);
    }

    public VduRecordBuilder hostname(String hostname) {
        return set("hostname", hostname);
    }

    public VduRecordBuilder vimId(String vimId) {
        return set("vimId", vimId);
    }

    public VduRecordBuilder flavorId(String flavorId) {
        return set("flavorId", flavorId);
    }

    public VduRecordBuilder imageId(String imageId) {
        return set("imageId", imageId);
    }

    public VduRecordBuilder status(VduStatus status) {
        return set("status", status);
    }

    public VduRecordBuilder cpu(int cpu) {
        return set("cpuRequired", cpu);
    }

    public VduRecordBuilder memory(int memory) {
        return set("memoryRequired", memory);
    }

    public VduRecordBuilder disk(int disk) {
        return set("diskRequired", disk);
    }

    public VduRecordBuilder vnfcInstances(List<VnfcInstance> vnfcInstances) {
        return set("vnfcInstances", vnfcInstances);
    }
}
