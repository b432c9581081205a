/*
 * Re-points the link rows of a target bill at the source bill found by number. For each target
 * row, it takes the source row whose seq equals the value in srcRowSeqField. Every link row of
 * that target row gets the source bill id and the source row id. The target is saved only when at
 * least one link's sid actually moves.
 */
package kd.mmc.om.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Repairs of the link rows between target and source bills.
 */
public class RowLinkUtils {

	/**
	 * Re-points the target rows' link rows at the source rows named by the row-seq field.
	 */
	public static void fixRowLink(String targetEntityNumber, String targetEntryKey, String srcEntityNumber,
			String srcEntryKey, String srcRowSeqField, Object targetBillId, String srcBillNo) {
		DynamicObject target = BusinessDataServiceHelper.loadSingle(targetBillId, targetEntityNumber);
		DynamicObject src = BusinessDataServiceHelper.loadSingle(srcEntityNumber, "id",
				new QFilter[] { new QFilter("billno", "=", srcBillNo) });
		// If either bill is missing, nothing is touched or saved.
		if (target == null || src == null) {
			return;
		}
		boolean changed = false;
		for (DynamicObject row : target.getDynamicObjectCollection(targetEntryKey)) {
			// A seq of 0 or less matches no source row, because of the check below, so that row's
			// links stay as they are.
			int srcSeq = row.getInt(srcRowSeqField);
			for (DynamicObject srcRow : src.getDynamicObjectCollection(srcEntryKey)) {
				if (srcSeq > 0 && srcRow.getInt("seq") == srcSeq) {
					for (DynamicObject link : row.getDynamicObjectCollection(targetEntryKey + "_lk")) {
						// Only a differing sid marks the bill as changed; sbillid is set along
						// with it but is not compared.
						changed |= !srcRow.getPkValue().equals(link.get(targetEntryKey + "_lk_sid"));
						link.set(targetEntryKey + "_lk_sbillid", src.getPkValue());
						link.set(targetEntryKey + "_lk_sid", srcRow.getPkValue());
					}
				}
			}
		}
		// When every sid already matched, the update is skipped even though the same values were
		// written back.
		if (changed) {
			SaveServiceHelper.update(target);
		}
	}
}
