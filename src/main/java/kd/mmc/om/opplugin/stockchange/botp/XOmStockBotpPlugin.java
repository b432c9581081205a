/*
 * When drawing sources into this bill, adds a filter that keeps only rows whose order entry
 * supplier equals the bill's suppliertop. With no supplier set, the draw stays unfiltered.
 */
package kd.mmc.om.opplugin.stockchange.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.orm.query.QFilter;

public class XOmStockBotpPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterBuildDrawFilter(AfterBuildDrawFilterEventArgs e) {
        super.afterBuildDrawFilter(e);
        //下推过滤时补充供应商过滤条件
        DynamicObject stockChangeObj = e.getTargetDataEntity();
        DynamicObject supplier = stockChangeObj.getDynamicObject("suppliertop");
        if(supplier!= null){
            QFilter q = new QFilter("orderentryid.supplier", "=", supplier.getPkValue());
            e.setPlugFilter(q);
        }
    }
}
