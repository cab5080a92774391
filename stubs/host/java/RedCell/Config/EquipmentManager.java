// Stand-in for the host platform: an equipment (managed resource) record in the inventory.
package RedCell.Config;

import com.obviro.redcell.rci.inventory.base.InvObject;
import com.obviro.runtime.IOWBean;

public class EquipmentManager extends InvObject implements IOWBean {
    public EquipmentManager() {
        super("EquipmentManager");
    }

    @Override
    public IOWBean getHandle() {
        return this;
    }
}
