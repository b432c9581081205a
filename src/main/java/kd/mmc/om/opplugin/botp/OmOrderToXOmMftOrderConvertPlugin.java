/*
 * During the BeforeDraw operation, narrows the source documents that can be drawn so they match
 * the target bill. The filter requires the same organisation and transaction type, and the same
 * purchase organisation and supplier on the tree entries, when each of these has a value. Other
 * operation types and a null target bill leave the filter unchanged.
 */
package kd.mmc.om.opplugin.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.orm.query.QFilter;

/**
 * 委外订单插件
 **/
public class OmOrderToXOmMftOrderConvertPlugin extends AbstractConvertPlugIn {
	
	@Override
	public void afterBuildDrawFilter(AfterBuildDrawFilterEventArgs e) {
		super.afterBuildDrawFilter(e);
		// 获取当前操作
		ConvertOpType opType = getOpType();
		if (opType == ConvertOpType.BeforeDraw) {
			// 获取目标单数据
			DynamicObject targetDataEntity = e.getTargetDataEntity();
			if (targetDataEntity != null) {
				// The always-true "1=1" condition gives a base that the optional conditions can be
				// added to with and, whichever of them are present.
				QFilter qFilter=new QFilter("1","=", 1);
				// 业务组织
				DynamicObject org = targetDataEntity.getDynamicObject("org");
				if(null != org) {
					qFilter.and(new QFilter("org","=", org.getPkValue()));
				}
				// 事务类型
				DynamicObject transactiontype = targetDataEntity.getDynamicObject("transactiontype");
				if(null != transactiontype) {
					qFilter.and(new QFilter("transactiontype","=",transactiontype.getPkValue()));
				}

				//采购组织
				DynamicObject purorghead =  targetDataEntity.getDynamicObject("purorghead");
				DynamicObject supplierhead =  targetDataEntity.getDynamicObject("supplierhead");
				// 带出来的分录
				DynamicObjectCollection treeentryentity =  targetDataEntity.getDynamicObjectCollection("treeentryentity");
				// The header values come first. When a header value is null, the first entry row
				// that has a purchase organisation or supplier fills it in, and later rows cannot
				// change it.
				for(DynamicObject entity:treeentryentity){
					if(null==purorghead && null!=entity.getDynamicObject("purorg") ){
						purorghead = entity.getDynamicObject("purorg");
					}
					if(null==supplierhead && null!=entity.getDynamicObject("supplier") ){
						supplierhead = entity.getDynamicObject("supplier") ;
					}
				}
				// 采购组织
				if(null!=purorghead) {
					// A source qualifies when its "treeentryentity" has a purchase organisation
					// equal to this one.
					qFilter.and(new QFilter("treeentryentity.purorg","=", purorghead.getPkValue()));
				}
				// 供应商
				if(null!=supplierhead) {
					qFilter.and(new QFilter("treeentryentity.supplier","=", supplierhead.getPkValue()));
				}
				// When none of the fields has a value, the filter is only "1=1", so no source
				// document is excluded.
				e.setPlugFilter(qFilter);
			}
		}
	}

}
