// Stand-in of the master-data app: the custom functions offered to the formula engine.
package kd.bd.mpdm.common.utils;

public class MPDMCustFormulaFuntions {
}
