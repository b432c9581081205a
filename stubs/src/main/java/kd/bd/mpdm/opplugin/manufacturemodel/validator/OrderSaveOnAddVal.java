// Stand-in of the master-data app: the validator of what an order row needs to be saved.
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class OrderSaveOnAddVal extends AbstractValidator {

	/** Every row needs a material and a positive quantity, and must not finish before it begins. */
	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : dataEntities) {
			int rowIndex = 0;
			for (DynamicObject row : dataEntity.getDataEntity().getDynamicObjectCollection("treeentryentity")) {
				rowIndex++;
				if (row.getDynamicObject("material") == null) {
					addErrorMessage(dataEntity, String.format("第%s行物料不能为空。", rowIndex));
				}
				if (row.getBigDecimal("qty").compareTo(BigDecimal.ZERO) <= 0) {
					addErrorMessage(dataEntity, String.format("第%s行数量必须大于0。", rowIndex));
				}
				Date begin = row.getDate("planbegintime");
				Date end = row.getDate("planendtime");
				if (begin != null && end != null && end.before(begin)) {
					addErrorMessage(dataEntity, String.format("第%s行计划完工时间不能早于计划开工时间。", rowIndex));
				}
			}
		}
	}
}
