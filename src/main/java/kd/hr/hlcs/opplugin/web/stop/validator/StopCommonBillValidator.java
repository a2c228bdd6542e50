/*
 * Declares an empty validator that inherits all its checks from HRDataBaseValidator.
 */
package kd.hr.hlcs.opplugin.web.stop.validator;

import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class StopCommonBillValidator extends HRDataBaseValidator {




}
