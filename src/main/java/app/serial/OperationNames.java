/*
 * Maps a command byte, such as the one Packet.getCommand returns, to a localized operation name
 * from the app's string resources via the UHFApplication singleton. The switch works on Java's
 * signed byte, so command bytes from 0x80 upward carry negative labels: wire byte 0x80 is -128
 * here, 0x89 is -119 and 0xB0 is -80. Bytes 0x00 to 0x7F keep their plain decimal labels such as
 * 96 or 123. Anything not listed returns the unknown_operate string, and no state is kept between
 * calls.
 */
package app.serial;

import com.daltavel.uhf.UHFApplication;

import otl.uhf.R;

/**
 * Static-only helper with no fields; like ErrorMessages, it relies on UHFApplication.getInstance()
 * being available whenever getOperateName runs.
 */
public class OperationNames {
    /**
     * Returns a display name; every branch, default included, assigns s from a resource before
     * returning.
     */
    public static String getOperateName(byte command) {
        String s;
        // Case labels are compared by value, so their order in the source does not matter; 126
        // sitting among the 100s and -111 following -109 do not change which case matches.
        switch (command) {
            // Labels -128 through -114 are bytes 0x80 to 0x8E; -121 and -120 (0x87 and 0x88) have
            // no case and return unknown_operate.
            case -128:
                s = UHFApplication.getInstance().getResources().getString(R.string.inventory);
                break;
            case -127:
                s = UHFApplication.getInstance().getResources().getString(R.string.read_tag_c);
                break;
            case -126:
                s = UHFApplication.getInstance().getResources().getString(R.string.write_tag_c);
                break;
            case -125:
                s = UHFApplication.getInstance().getResources().getString(R.string.lock_tag_c);
                break;
            case -124:
                s = UHFApplication.getInstance().getResources().getString(R.string.kill_tag_c);
                break;
            case -123:
                s = UHFApplication.getInstance().getResources().getString(R.string.set_access_epc_match);
                break;
            case -122:
                s = UHFApplication.getInstance().getResources().getString(R.string.get_access_epc_match);
                break;
            case -119:
                s = UHFApplication.getInstance().getResources().getString(R.string.real_time_inventory);
                break;
            case -118:
                s = UHFApplication.getInstance().getResources().getString(R.string.fast_switch_ant_inv);
                break;
            case -117:
                s = UHFApplication.getInstance().getResources().getString(R.string.customized_session);
                break;
            case -116:
                s = UHFApplication.getInstance().getResources().getString(R.string.set_impinj);
                break;
            case -115:
                s = UHFApplication.getInstance().getResources().getString(R.string.set_and_save_impinj);
                break;
            case -114:
                s = UHFApplication.getInstance().getResources().getString(R.string.get_imping);
                break;
            // Labels -112 to -109 cover bytes 0x90 to 0x93; -113 (0x8F) is not listed.
            case -112:
                s = UHFApplication.getInstance().getResources().getString(R.string.get_inventory_buff);
                break;
            case -110:
                s = UHFApplication.getInstance().getResources().getString(R.string.get_inventory_buffer_tag_count);
                break;
            case -109:
                s = UHFApplication.getInstance().getResources().getString(R.string.reset_inventory_buff);
                break;
            case -111:
                s = UHFApplication.getInstance().getResources().getString(R.string.get_ant_reset_inv);
                break;
            // Labels -80 to -76 cover bytes 0xB0 to 0xB4.
            case -80:
                s = UHFApplication.getInstance().getResources().getString(R.string.iso_B_inv);
                break;
            case -79:
                s = UHFApplication.getInstance().getResources().getString(R.string.iso_B_read);
                break;
            case -78:
                s = UHFApplication.getInstance().getResources().getString(R.string.iso_b_write_tag);
                break;
            case -77:
                s = UHFApplication.getInstance().getResources().getString(R.string.iso_b_lock_tag);
                break;
            case -76:
                s = UHFApplication.getInstance().getResources().getString(R.string.iso_b_query_lock_tag);
                break;
            // From here the labels are non-negative and equal the byte's decimal value, starting
            // at 0x60; 100, 101 and 107 to 111 have no case and read as unknown.
            case 96:
                s = UHFApplication.getInstance().getResources().getString(R.string.read_gpio_value);
                break;
            case 97:
                s = UHFApplication.getInstance().getResources().getString(R.string.write_gpio_value);
                break;
            case 98:
                s = UHFApplication.getInstance().getResources().getString(R.string.set_ant_conn);
                break;
            case 99:
                s = UHFApplication.getInstance().getResources().getString(R.string.get_ant_conn);
                break;
            case 102:
                s = UHFApplication.getInstance().getResources().getString(R.string.set_temp_output_power);
                break;
            case 103:
                s = UHFApplication.getInstance().getResources().getString(R.string.set_reader_identi);
                break;
            case 104:
                s = UHFApplication.getInstance().getResources().getString(R.string.get_reader_identi);
                break;
            case 105:
                s = UHFApplication.getInstance().getResources().getString(R.string.set_rf_link_pro);
                break;
            case 106:
                s = UHFApplication.getInstance().getResources().getString(R.string.get_rf_link_pro);
                break;
            // 126 (0x7E) is the one label outside the 112-123 run listed after it.
            case 126:
                s = UHFApplication.getInstance().getResources().getString(R.string.get_rf_port);
                break;
            // 112 to 123 (0x70 to 0x7B) is contiguous, so every byte in that span has its own
            // name.
            case 112:
                s = UHFApplication.getInstance().getResources().getString(R.string.reset);
                break;
            case 113:
                s = UHFApplication.getInstance().getResources().getString(R.string.set_uart_baudrate);
                break;
            case 114:
                s = UHFApplication.getInstance().getResources().getString(R.string.get_firmware_version);
                break;
            case 115:
                s = UHFApplication.getInstance().getResources().getString(R.string.set_reader_add);
                break;
            case 116:
                s = UHFApplication.getInstance().getResources().getString(R.string.set_work_ant);
                break;
            case 117:
                s = UHFApplication.getInstance().getResources().getString(R.string.get_work_ant);
                break;
            case 118:
                s = UHFApplication.getInstance().getResources().getString(R.string.set_output_power);
                break;
            case 119:
                s = UHFApplication.getInstance().getResources().getString(R.string.get_output_power);
                break;
            case 120:
                s = UHFApplication.getInstance().getResources().getString(R.string.set_freq_reg);
                break;
            case 121:
                s = UHFApplication.getInstance().getResources().getString(R.string.get_freq_reg);
                break;
            case 122:
                s = UHFApplication.getInstance().getResources().getString(R.string.set_beeper_mode);
                break;
            case 123:
                s = UHFApplication.getInstance().getResources().getString(R.string.get_rader_temp);
                break;
            // Reached by any byte not listed, e.g. 0, 124 or 0xFF seen as -1, giving the
            // unknown_operate text.
            default:
                s = UHFApplication.getInstance().getResources().getString(R.string.unknown_operate);
                break;
        }
        return s;
    }
}
