/*
 * Runs a generic create, update or delete operation on an OpenStack entity described by a task's
 * user data. execute flattens the user data into a short-name map and uses TaskDataHelper to
 * derive the service type and operation from the attribute names. It then opens a client scoped to
 * a tenant and hands the map to an entity provider chosen by the service type. Values the provider
 * leaves in the map are written back into the user data. Returns 0 on success and 6 otherwise.
 */
package com.obviro.openstack.service.task;

import RedCell.RCJobUtil;

import com.obviro.common.binder.Factory;
import com.obviro.common.exception.OWUserException;
import com.obviro.core.bom.IOWBOMClient;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.api.OSObjectType;
import com.obviro.openstack.service.interfaces.IOSEntityProvider;
import com.obviro.openstack.util.OSUtil;
import com.obviro.redcell.rci.inventory.base.IInvObject70;
import com.obviro.redcell.rci.task.ITask57;
import com.obviro.redcell.rci.task.RunnableTaskAdapter;
import com.obviro.redcell.service.adaptive.inventory.AdaptiveServiceUtil;

import java.util.Map;

import org.apache.log4j.Logger;
import org.openstack4j.api.OSClient;
import org.openstack4j.api.exceptions.ClientResponseException;

public class OSTaskRunner extends RunnableTaskAdapter implements IOpenStackDefs {
    private static Logger log4j = Logger.getLogger(OSTaskRunner.class);

    private static final long serialVersionUID = -8163191136511004382L;

    /**
     * Call subroutine to do work
     * 
     * @see com.obviro.redcell.rci.task.RunnableTaskAdapter#execute(com.obviro.redcell.rci.task.ITask57, String,
     *      com.obviro.core.bom.IOWBOMClient)
     */
    @Override
    public int execute(ITask57 task, String jobID, IOWBOMClient busEnv) throws Exception {
        try {
            IInvObject70 userData = (IInvObject70) task.getUserData();

            Map<String, Object> dataMap = TaskDataHelper.getSimpleDataMap(userData);
            String definitionID = TaskDataHelper.getServiceType(userData);

            String osTarget = task.getTargetOID();
            OSObjectType osType = OSObjectType.resolve(definitionID);
            // Types that are not tenant-aware always use the admin context. Tenant-aware types
            // take Tenant-Name and fall back to Project, and can end up with null if neither is
            // present.
            String tenantName = ADMIN_CONTEXT;
            if (osType.isTenantAware()) {
                tenantName = (String) dataMap.get("Tenant-Name");
                if (tenantName == null) {
                    tenantName = (String) dataMap.get("Project");
                }
            }

            IOpenStackDefs.CrudOperation operationType = TaskDataHelper.getOperationType(userData);
            OSClient os = OSUtil.getOSClient(jobID, osTarget, tenantName);
            // Unlike the exception paths below, this path logs no job status.
            if (os == null) {
                return 6;
            }

            log4j.info("OPERATION TYPE: " + operationType.toString());
            log4j.info("PROVISION DATA: ");
            for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
                log4j.info(entry.getKey() + ": " + AdaptiveServiceUtil.getObjectVal(entry.getValue()));
            }

            // dataMap MUST be in the correct format to do action(s)
            IOSEntityProvider provider =
                    Factory.getInstance(IOSEntityProvider.class, definitionID, os, jobID);
            // Turns on verbose mode for this type and operation; the finally block turns it off on
            // every exit, including the early return and every exception.
            OSUtil.verboseTransaction(osType, operationType);

            // Any other operation value skips the provider, but the map is still written back and
            // 0 is returned.
            switch (operationType) {
                case CREATE:
                    provider.create(dataMap);
                    break;
                case UPDATE:
                    provider.update(dataMap);
                    break;
                case DELETE:
                    provider.delete(dataMap);
                    break;
                default:
                    break;
            }

            // Only non-null map values are stored, so the provider can add or change entries but
            // cannot clear an attribute by setting it to null.
            TaskDataHelper.updateInvObject(userData, dataMap);
            return 0;
        } catch (ClientResponseException e) {
            String message = e.getMessage();
            log4j.warn("Operation Failed: ", e);
            // The server's error message is passed through to the job status; the other handlers
            // record nothing in the job log.
            RCJobUtil.LogJobStatus(jobID, MSG_CATEGORY, 4, MSG_OPERATION_FAILED, message);
        } catch (OWUserException e) {
            // user errors are not logged here
        } catch (Exception e) {
            log4j.error("Failed to run task operation for service:", e);
        } finally {
            // reset verbose transaction mode
            OSUtil.verboseTransaction(false);
        }
        // Reached only after one of the handlers above, so every caught exception yields 6.
        return 6;
    }
}
