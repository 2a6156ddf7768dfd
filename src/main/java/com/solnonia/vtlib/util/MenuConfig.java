/*
 * Builds two fixed tag-to-item menus, a driver options menu and a dashboard menu, once in a static
 * initializer when the class is first loaded, and exposes them through the shared instance. Each
 * item pairs a MenuAction with a label, held either as a string resource id or as a literal
 * string. Lookups go by a button's tag string.
 */
package com.solnonia.vtlib.util;

import android.content.Context;
import android.content.res.Resources;

import com.solnonia.vtlib.AppResources.StringResources;
import com.solnonia.vtlib.app.VtApplication;

import java.util.HashMap;
import java.util.Map;

public class MenuConfig {

    /**
     * Assigned only in the static block, so the first use of the class reads resources through
     * VtApplication.getInstance(), which needs the application instance to exist at that point.
     */
    static final MenuConfig instance;
    /**
     * Each action appears in exactly one of the two menus: ten in the driver menu, and six (RECAP,
     * ROADSIDE_INSPECTION, OPTIONS, LOGS, DVIR and SHIFT_CYCLE) in the dashboard menu.
     */
    public static enum MenuAction { GAIN_TIME, EQUIPMENT, SHIPPING_DOCS, REMARK,
                                    ROADSIDE_INSPECTION, LOGON_CODRIVER, EXCEPTION,
                                    SWITCH_CODRIVER, RETURN_TO_HOS, DOCUMENT, RECAP,
                                    DATA_TRANSFER, OPTIONS, SHIFT_CYCLE, LOGS, DVIR}
    private final Menu2 driverMenu;
    private final Menu2 dashboardMenu;

    static {
        Resources res = VtApplication.getInstance().getResources();

        // Menu items are keyed by the button tag strings from resources
        Menu2 driverMenu = new Menu2.MenuBuilder()
                .addItem(res.getString(StringResources.driver_options_btn0_tag), new MenuItem2(MenuAction.EQUIPMENT, StringResources.do_switch_equipment))
                .addItem(res.getString(StringResources.driver_options_btn1_tag), new MenuItem2(MenuAction.SHIPPING_DOCS, StringResources.do_shipping_docs))
                .addItem(res.getString(StringResources.driver_options_btn2_tag), new MenuItem2(MenuAction.REMARK, StringResources.do_remark))
                .addItem(res.getString(StringResources.driver_options_btn3_tag), new MenuItem2(MenuAction.LOGON_CODRIVER, StringResources.do_logon_co_driver))
                .addItem(res.getString(StringResources.driver_options_btn4_tag), new MenuItem2(MenuAction.GAIN_TIME, StringResources.do_gain_time))
                .addItem(res.getString(StringResources.driver_options_btn5_tag), new MenuItem2(MenuAction.EXCEPTION, StringResources.do_exception))
                .addItem(res.getString(StringResources.driver_options_btn6_tag), new MenuItem2(MenuAction.DATA_TRANSFER, StringResources.main_hos_data_transfer))
                .addItem(res.getString(StringResources.driver_options_btn7_tag), new MenuItem2(MenuAction.SWITCH_CODRIVER, StringResources.do_switch_co_driver))
                .addItem(res.getString(StringResources.driver_options_btn8_tag), new MenuItem2(MenuAction.RETURN_TO_HOS, StringResources.do_return_hos_main))
                .addItem(res.getString(StringResources.driver_options_btn9_tag), new MenuItem2(MenuAction.DOCUMENT, StringResources.do_add_document))
                .build();

        // Built the same way; if two tag resources resolve to the same string, the later put
        // replaces the earlier item and the menu loses one entry.
        Menu2 dashboardMenu = new Menu2.MenuBuilder()
                .addItem(res.getString(StringResources.main_dashboard_btn0_tag), new MenuItem2(MenuAction.RECAP, StringResources.recap))
                .addItem(res.getString(StringResources.main_dashboard_btn1_tag), new MenuItem2(MenuAction.ROADSIDE_INSPECTION, StringResources.do_roadside_inspection))
                .addItem(res.getString(StringResources.main_dashboard_btn2_tag), new MenuItem2(MenuAction.OPTIONS, StringResources.main_hos_driver_options))
                .addItem(res.getString(StringResources.main_dashboard_btn3_tag), new MenuItem2(MenuAction.LOGS, StringResources.main_hos_logs))
                .addItem(res.getString(StringResources.main_dashboard_btn4_tag), new MenuItem2(MenuAction.DVIR, StringResources.main_hos_dvir))
                .addItem(res.getString(StringResources.main_dashboard_btn5_tag), new MenuItem2(MenuAction.SHIFT_CYCLE, StringResources.main_hos_shift_cycle))
                .build();

        instance = new MenuConfig(driverMenu, dashboardMenu);
    }

    MenuConfig(Menu2 driverMenu, Menu2 dashboardMenu) {
        this.driverMenu = driverMenu;
        this.dashboardMenu = dashboardMenu;
    }

    public Menu2 getDriverMenu() {
        return driverMenu;
    }

    public Menu2 getDashboardMenu() {
        return dashboardMenu;
    }

    public static class MenuItem2 {
        private final MenuAction action;
        private int labelResId;
        private String label;

        /**
         * The label-resource form, used by every item built here; label stays null, so getLabel
         * resolves the id on each call.
         */
        MenuItem2(MenuAction action, int labelResId) {
            this.action = action;
            this.labelResId = labelResId;
        }

        MenuItem2(MenuAction action, String label) {
            this.action = action;
            this.label = label;
        }

        public MenuAction getAction() {
            return action;
        }

        /**
         * A literal label takes precedence; otherwise the id is looked up in the given context's
         * resources, and a missing resource yields null instead of an exception, so callers must
         * handle a null label.
         */
        public String getLabel(Context context) {
            if (label == null) {
                try {
                    return context.getResources().getString(labelResId);
                } catch (Resources.NotFoundException e) {
                    return null;
                }
            } else {
                return label;
            }
        }
    }

    public static class Menu2 {

        private final Map<String, MenuItem2> items;

        /**
         * Takes the builder's own map rather than a copy, so the built menu and its builder share
         * one map.
         */
        private Menu2(MenuBuilder builder) {
            this.items = builder.items;
        }

        public MenuItem2 getItem(String tag) {
            return items.get(tag);
        }

        /**
         * Returns the live HashMap: its iteration order is not the order in which items were
         * added, and changes made through it alter the menu.
         */
        public Map<String, MenuItem2> getItems() {
            return items;
        }

        public static class MenuBuilder {

            private Map<String, MenuItem2> items = new HashMap<>();

            /**
             * Package-private, so only code in this package can add items; a repeated tag
             * overwrites the earlier item.
             */
            MenuBuilder addItem(String tag, MenuItem2 item) {
                items.put(tag, item);
                return this;
            }

            public Menu2 build() {
                return new Menu2(this);
            }
        }
    }

}
