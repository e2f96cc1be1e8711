/*
 * Turns a one-byte status code from a reply into a localized message string taken from the app's
 * resources through the UHFApplication singleton. Each listed code maps to one resource id, and
 * every other value, negative bytes included, falls through to the unknown_error text. The class
 * keeps no state, and each call does a fresh Resources lookup, so the text follows the app's
 * current locale configuration.
 */
package app.serial;

import com.daltavel.uhf.UHFApplication;

import otl.uhf.R;

/**
 * Static-only helper; its one method needs UHFApplication.getInstance() to return the running
 * application before it is called, because every branch goes through it.
 */
public class ErrorMessages {
    /**
     * Matches msgCode by its signed byte value; the listed codes come in runs 16-17, 32-37, 49-56
     * and 64-87, and a value in a gap such as 18, 38 or 60 takes the default branch.
     */
    public static String getErrorMessage(byte msgCode) {
        // This starting null is always replaced, since the default branch assigns s for every code
        // that is not listed.
        String s = null;
        switch (msgCode) {
            // Code 16 selects the command_succeeded text, so this lookup also covers a successful
            // status, not only failures.
            case 16:
                s = UHFApplication.getInstance().getResources().getString(R.string.command_succeeded);
                break;
            case 17:
                s = UHFApplication.getInstance().getResources().getString(R.string.command_failed);
                break;
            // Codes 32 to 37 form a contiguous run; 31 and 38 are not listed and reach the
            // default.
            case 32:
                s = UHFApplication.getInstance().getResources().getString(R.string.cup_seset_error);
                break;
            case 33:
                s = UHFApplication.getInstance().getResources().getString(R.string.cw_on_error);
                break;
            case 34:
                s = UHFApplication.getInstance().getResources().getString(R.string.antenna_miss_error);
                break;
            case 35:
                s = UHFApplication.getInstance().getResources().getString(R.string.write_flash_error);
                break;
            case 36:
                s = UHFApplication.getInstance().getResources().getString(R.string.Read_flash_error);
                break;
            case 37:
                s = UHFApplication.getInstance().getResources().getString(R.string.set_output_power_error);
                break;
            // Codes 49 to 56 are another contiguous run with one resource each; 48 and 57 fall to
            // the default.
            case 49:
                s = UHFApplication.getInstance().getResources().getString(R.string.tag_inventory_error);
                break;
            case 50:
                s = UHFApplication.getInstance().getResources().getString(R.string.tag_read_error);
                break;
            case 51:
                s = UHFApplication.getInstance().getResources().getString(R.string.tag_write_error);
                break;
            case 52:
                s = UHFApplication.getInstance().getResources().getString(R.string.tag_lock_error);
                break;
            case 53:
                s = UHFApplication.getInstance().getResources().getString(R.string.tag_kill_error);
                break;
            case 54:
                s = UHFApplication.getInstance().getResources().getString(R.string.no_tag_error);
                break;
            case 55:
                s = UHFApplication.getInstance().getResources().getString(R.string.inventory_ok_but_access_fail);
                break;
            case 56:
                s = UHFApplication.getInstance().getResources().getString(R.string.buffer_is_empty_error);
                break;
            // From 64 up to 87 every value has its own case with no gap, so any code in that range
            // returns its specific resource rather than unknown_error.
            case 64:
                s = UHFApplication.getInstance().getResources().getString(R.string.access_ro_password_error);
                break;
            case 65:
                s = UHFApplication.getInstance().getResources().getString(R.string.parameter_invalid);
                break;
            case 66:
                s = UHFApplication.getInstance().getResources().getString(R.string.parameter_invalid_wordcnt_too_long);
                break;
            case 67:
                s = UHFApplication.getInstance().getResources().getString(R.string.parameter_invaild_membank_out_of_range);
                break;
            case 68:
                s = UHFApplication.getInstance().getResources().getString(R.string.parameter_invaild_lock_region_out_of_range);
                break;
            case 69:
                s = UHFApplication.getInstance().getResources().getString(R.string.parameter_invaild_lock_action_out_of_range);
                break;
            case 70:
                s = UHFApplication.getInstance().getResources().getString(R.string.parameter_reader_address_invaild);
                break;
            case 71:
                s = UHFApplication.getInstance().getResources().getString(R.string.parameter_invaild_antenna_id_out_of_range);
                break;
            case 72:
                s = UHFApplication.getInstance().getResources().getString(R.string.parameter_invaild_output_power_out_of_range);
                break;
            case 73:
                s = UHFApplication.getInstance().getResources().getString(R.string.parameter_invaild_frequency_region_out_of_range);
                break;
            case 74:
                s = UHFApplication.getInstance().getResources().getString(R.string.parameter_invaild_baudrate_out_of_range);
                break;
            case 75:
                s = UHFApplication.getInstance().getResources().getString(R.string.parameter_beeper_mode_out_of_range);
                break;
            case 76:
                s = UHFApplication.getInstance().getResources().getString(R.string.parameter_epc_match_len_too_long);
                break;
            case 77:
                s = UHFApplication.getInstance().getResources().getString(R.string.parameter_epc_match_len_error);
                break;
            case 78:
                s = UHFApplication.getInstance().getResources().getString(R.string.parameter_invaild_epc_match_mode);
                break;
            case 79:
                s = UHFApplication.getInstance().getResources().getString(R.string.parameter_invaild_frequency_range);
                break;
            case 80:
                s = UHFApplication.getInstance().getResources().getString(R.string.fail_to_get_rn16_from_tag);
                break;
            case 81:
                s = UHFApplication.getInstance().getResources().getString(R.string.parameter_invaild_drm_mode);
                break;
            case 82:
                s = UHFApplication.getInstance().getResources().getString(R.string.pll_lock_fail);
                break;
            case 83:
                s = UHFApplication.getInstance().getResources().getString(R.string.rf_chip_fail_to_response);
                break;
            case 84:
                s = UHFApplication.getInstance().getResources().getString(R.string.fail_to_chieve_desired_output_power);
                break;
            case 85:
                s = UHFApplication.getInstance().getResources().getString(R.string.copyright_authentication_fail);
                break;
            case 86:
                s = UHFApplication.getInstance().getResources().getString(R.string.spectrum_regulation_error);
                break;
            case 87:
                s = UHFApplication.getInstance().getResources().getString(R.string.output_power_too_low);
                break;
            // Catches every unlisted value, e.g. 0, 18 or a byte received as 0xFF (which Java sees
            // as -1), and returns the unknown_error text.
            default:
                s = UHFApplication.getInstance().getResources().getString(R.string.unknown_error);
                break;
        }
        return s;
    }
}
