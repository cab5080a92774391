// Stand-in for the host platform: a monitor type's worker configuration and its form.
package com.obviro.broadscope.pmi.monitor;

import com.obviro.ddi.view.form.AbstractPresentation;
import com.obviro.runtime.IOWBaseBean;

public interface IMonitorWorkerConfig {
    IOWBaseBean createWorkerConfig();

    AbstractPresentation getWorkerConfigFormPresentation(IOWBaseBean config);

    void updateWorker(IOWBaseBean config, AbstractPresentation presentation);
}
