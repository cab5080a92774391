/*
 * Fills a personality's Contents attribute at save time with the preview text that a TaskRunner
 * produces for the same object; initialization does nothing.
 */
package com.obviro.openstack.service.mutators;

import com.obviro.core.buscomp.interfaces.IOWBCDTObjectValidationError;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.redcell.rci.inventory.base.IInvObjectMutator57;
import com.obviro.redcell.service.adaptive.api.IAdaptiveService57;
import com.obviro.redcell.service.adaptive.api.MutatorAdapter;
import com.obviro.redcell.service.adaptive.task.TaskRunner;

import org.apache.log4j.Logger;

public class PersonalityMutator extends MutatorAdapter implements IOpenStackDefs {

    private static Logger log4j = Logger.getLogger(PersonalityMutator.class);
    
    private static final String CONTENTS_ATTR_NAME = "Contents";

    @Override
    public void initialize(IInvObjectMutator57 invObject) {

    }

    @Override
    public void save(IOWBCDTObjectValidationError log, IInvObjectMutator57 invObject) {
        // A new runner is made for each save, and the object is cast to the adaptive-service view
        // that simplePreview takes. Whatever string the preview returns replaces the stored
        // Contents.
        TaskRunner taskRunner = new TaskRunner();
        String contents = taskRunner.simplePreview((IAdaptiveService57) invObject);
        invObject.getAttribute(CONTENTS_ATTR_NAME).setValue(contents);
    }

}
