// Stand-in for the host platform: makes inventory transactions; a transaction saves its objects when executed.
package com.obviro.redcell.rci.inventory.base;

import com.obviro.core.bom.IOWBOMClient;

import java.util.ArrayList;
import java.util.List;

public final class InvDataUtilFactory57 {
    private InvDataUtilFactory57() {
    }

    public static IInvTxn56 createInvTxn(IOWBOMClient bom) {
        return new Txn();
    }

    static final class Txn implements IInvTxn {
        private final List<InvObject> objects = new ArrayList<>();

        void add(InvObject object) {
            objects.add(object);
        }

        @Override
        public void execute() {
            for (InvObject object : objects) {
                Inventory.save(object);
            }
            objects.clear();
        }

        @Override
        public void setNotifyDSIRefreshRequested() {
        }
    }
}
