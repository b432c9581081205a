// Stand-in of the master-data app: the custom functions offered to the formula engine for process reports.
package kd.bd.mpdm.common.manuftech.utils;

public class SFCCustFormulaFuntions {
}
