/*
 * Contract for filling an EquipmentManageFragment; its builder receives only that fragment,
 * through equipmentManageFragment, before build() yields the injector.
 */
package com.solnonia.vtlib.injection;

import com.solnonia.drivertraq.equipment.manage.EquipmentManageFragment;

public interface EquipmentManageInjector {
      void inject(EquipmentManageFragment fragment);
      interface Builder {
            EquipmentManageInjector build();
            Builder equipmentManageFragment(EquipmentManageFragment fragment);
      }
}
