/*
 * Validates operation-report bills (om_processreport) before the submit, audit and unaudit
 * operations, attaching errors or warnings to each bill in this.dataEntities. Submit checks the
 * per-staff split of each summary entry and looks up the accounting-org close date. Audit first
 * checks, bill by bill, the status of the linked operation-plan entries, then runs one batch-wide
 * material check. That check joins report entries, production orders, transaction types, stock
 * preparation lines, operation-plan entries and materials, and flags stock lines whose net issued
 * quantity is below the required quantity. Unaudit relays production-order status messages and
 * blocks bills whose accounting org has closed its books.
 */
package kd.mmc.om.opplugin.processreport.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.om.common.manuftech.utils.CheckManuOrderUtil;
import kd.mmc.om.common.processreport.ProcessReportUtil;
import kd.mmc.om.common.utils.AcctOrgCloseDateUtil;

/**
 * 工序汇报-校验器
 */
public class ProcessReportValidator extends AbstractValidator {
    /**
     * The branch is chosen by the operation key. Submit and unaudit run their checks once per
     * bill. Audit runs auditCheck once per bill and then transactionTypeCheck once, because
     * transactionTypeCheck reads every bill in this.dataEntities itself. Any other key adds no
     * message.
     */
    @Override
    public void validate() {
        String operate = this.getOperateKey();
        switch (operate) {
            case "submit":
                // 工序汇报提交前校验
                for (int i = 0; i < this.dataEntities.length; i++) {
                    // 工序汇报单提交前校验
                    submitCheck(i, operate);
                }
                break;
            case "audit":
                // 工序汇报审核前校验
                for (int i = 0; i < this.dataEntities.length; i++) {
                    // 审核前校验
                    auditCheck(i);
                }
                // 交易类型
                transactionTypeCheck();
                break;
            case "unaudit":
                // 工序汇报反审核前校验
                for (int i = 0; i < this.dataEntities.length; i++) {
                    // Each string that ProcessReportUtil.mftOrderBizStatus returns becomes an
                    // error on the same bill, so any returned message blocks the unaudit. The
                    // close-date check below still runs for that bill.
                    List<String> list = ProcessReportUtil.mftOrderBizStatus(this.dataEntities[i].getDataEntity(), "om_processreport");
                    for (String msg : list) {
                        this.addErrorMessage(this.dataEntities[i], msg);
                    }
                    // 核算组织关账日期校验
                    checkAcctOrgCloseDate(i, operate);
                }
                break;
		default:
			break;
        }
    }

    /**
     * For each summary entry with a non-blank oprentryid, loads the operation plan
     * (om_mfttechnics) that holds that operation entry, using the fields from selectProperties. It
     * then finds the matching entry and picks the status check from the entry's confirmoprstatus.
     * Every message found here is added as a warning, so it does not block the audit on its own.
     */
    private void auditCheck(int i) {
        DynamicObject obj = this.dataEntities[i].getDataEntity();

        // 工序计划单状态校验
        DynamicObject manftech;
        DynamicObjectCollection manftechentrys;
        for (DynamicObject sumentry : obj.getDynamicObjectCollection("sumentry")) {
            String  entryPkvalue = sumentry.getString("oprentryid");
            // Blank ids are skipped. Any other value is parsed with Long.valueOf, so text that is
            // not numeric throws NumberFormatException.
            if (StringUtils.isNotBlank(entryPkvalue)) {
                // The plan is loaded again for every summary entry, even when several entries
                // point into the same plan.
                manftech = BusinessDataServiceHelper.loadSingle("om_mfttechnics", selectProperties(),
                        new QFilter[]{new QFilter("oprentryentity.id", "=", Long.valueOf(entryPkvalue))});
                manftechentrys = manftech.getDynamicObjectCollection("oprentryentity");

                for (DynamicObject manftechentry : manftechentrys) {
                    // Ids are compared as strings because oprentryid is read as a string from the
                    // summary entry.
                    if (manftechentry.getPkValue().toString().equals(entryPkvalue))
                    {
                        String opstatus = sumentry.getString("confirmoprstatus");
                        // For status "10070" the check depends on progress. If the planned
                        // quantity oprqty is at most the cumulative qualified quantity, the finish
                        // check runs; otherwise the start check runs. For example, oprqty 100 with
                        // 100 qualified runs row_finish, and oprqty 100 with 60 qualified runs
                        // row_start.
                        if (StringUtils.equals("10070", opstatus)) {
                            if(manftechentry.getBigDecimal("oprqty").compareTo(manftechentry.getBigDecimal("oprtotalqualifiedqty")) <= 0){
                                List<String> error = CheckEntryStatus("row_finish", entryPkvalue, manftech, manftechentrys);
                                for(String err : error){
                                    this.addWarningMessage(this.dataEntities[i], err);
                                }
                            }else{
                                List<String> error = CheckEntryStatus("row_start", entryPkvalue, manftech, manftechentrys);
                                for (String err : error) {
                                    this.addWarningMessage(this.dataEntities[i], err);
                                }
                            }
                        }
                        else if (StringUtils.equals("10080", opstatus)) {
                            List<String> error = CheckEntryStatus("row_finish", entryPkvalue, manftech, manftechentrys);
                            for (String err : error) {
                                this.addWarningMessage(this.dataEntities[i], err);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * 交易类型检查
    */
    private void transactionTypeCheck() {
        // Runs one set of queries for the whole batch. Report entries are joined to
        // production-order entries and their transaction types, and only types flagged both
        // isprocedure and isreportpick are kept. The rest are joined to stock preparation lines
        // for the same operation, then to operation-plan quantities and units, then to product and
        // stock material names. Each resulting row is one report entry paired with one stock line,
        // and it goes to verifyFullyIssued when the report-control range allows it.
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        // entryIDs limits the report query, orderF7Ids limits the production-order and stock
        // queries, and mapping links each entry id back to its bill's index.
        HashSet<Long> entryIDs = new HashSet<>();
        HashSet<Long> orderF7Ids = new HashSet<>();
        Map<Long,Integer> mapping = new HashMap<Long, Integer>();

        // 获取工序汇报单数据
        for (int entryIndex = 0; entryIndex < dataEntities.length; entryIndex++) {
            // Null bill slots are skipped. The index of a bill still counts its position in the
            // array.
            if (dataEntities[entryIndex] != null) {
                // 工序汇报的数据
                DynamicObject dataEntity = dataEntities[entryIndex].getDataEntity();
                // 工序汇报的明细分录
                DynamicObjectCollection sumentrys = dataEntity.getDynamicObjectCollection("sumentry");
                // 遍历明细分录
                for (int sumIndex = 0; sumIndex < sumentrys.size(); sumIndex++) {
                    // 分录数据
                    DynamicObject dynamicObject = sumentrys.get(sumIndex);
                    if (dynamicObject != null) {
                        // 明细分录id
                        Long entryid = (Long) dynamicObject.getPkValue();
                        //生产订单f7
                        DynamicObject manufactureentryid = dynamicObject.getDynamicObject("manufactureentryid");
                        // Entries without a production order still enter entryIDs and mapping, but
                        // they cannot match a production order in the join below.
                        if (manufactureentryid != null ){
                            orderF7Ids.add((Long) manufactureentryid.getPkValue());
                        }
                        entryIDs.add(entryid);
                        // Maps each sumentry id to its package index so verifyFullyIssued can attach
                        // its message to the right bill.
                        mapping.put(entryid,entryIndex);
                    }
                }
            }
        }

        // 查询工序汇报
        QFilter billnoFilter = new QFilter("sumentry.id", "in", entryIDs);
        // Each row is one summary entry carrying the fields from
        // getSelectProperties("om_processreport"). Try-with-resources closes every DataSet opened
        // in this chain once the block ends.
        try (DataSet processReports = QueryServiceHelper.queryDataSet("query_om_processreport", "om_processreport",
                getSelectProperties("om_processreport"), new QFilter[]{billnoFilter}, null)) {
            DataSet result = null;
            // 汇报单中以关联 生产订单明细id 查询生产订单数据
            QFilter qFilter = new QFilter("treeentryentity.id", "in", orderF7Ids);
            // The copy is iterated to collect transaction-type ids, so ds itself is left unread
            // for the join that follows.
            try (DataSet ds = QueryServiceHelper.queryDataSet("query_ommftorder", "om_mftorder", getSelectProperties("om_mftorder"), new QFilter[]{qFilter},"")) {
                HashSet<Long> transactiontypeIds = new HashSet<>();
                DataSet copyDS = ds.copy();
                while (copyDS.hasNext()){
                    Row next = copyDS.next();
                    transactiontypeIds.add(next.getLong("transactiontype"));
                }
                // Only the transaction types used by the selected production orders are queried.
                QFilter transactiontypeFilter = new QFilter("id", "in", transactiontypeIds);
                // 交易类型
                try (DataSet transactiontypeIdRows = QueryServiceHelper.queryDataSet("query_transactiontype", "mpdm_transactproduct",
                        getSelectProperties("mpdm_omtransactproduct"), new QFilter[]{transactiontypeFilter},"")) {
                    // 生产订单分录 join 交易类型
                    DataSet txDataSet = ds.join(transactiontypeIdRows)
                           .select(new String[]{"billno","baseqty","isprocedure","isreportpick","reportcontrol",
                                   "reportcontrolrang","entryId"})
                           .on("transactiontype", "id")
                           .finish();
                    // 工序汇报 join 生产订单分录
                    result = processReports.join(txDataSet)
                            .select(new String[]{
                                    "entryid", "oprentryid", "manufactureentryid",
                                    "completqty", "baseqty", "isprocedure", "isreportpick", "reportcontrol",
                                    "reportcontrolrang", "masterid","opra","processseq","oprno","totalcompletqty"
                            })
                            .on("manufactureentryid", "entryId")
                            .finish();
                }
                // 交易类型是工序汇报且汇报领料
                DataSet res = result.where("isprocedure=true")
                        .where("isreportpick=true");
                // Stock preparation lines are loaded for the same production-order entries. The
                // join requires the order entry, operation (opra), process sequence and operation
                // number to all match, so each report entry pairs only with the stock lines of its
                // own operation.
                try (DataSet stockDataSet = QueryServiceHelper.queryDataSet("query_om_mftstock", "om_mftstock", getSelectProperties("om_mftstock"),
                        new QFilter[]{new QFilter("orderentryid.id","in",orderF7Ids)},"")) {
                    // 工序汇报 join 生产备料
                    DataSet stock = res.join(stockDataSet)
                            .select(new String[]{
                                    "entryid", "oprentryid", "manufactureentryid", "completqty", "baseqty", "isprocedure",
                                    "isreportpick", "reportcontrol", "reportcontrolrang", "masterid",
                                    "stockMasterId", "isbackflush", "issuemode", "isbulkmaterial",
                                    "iskeypart", "overissuecontrl", "lackraitioqty",
                                    "qtytype", "actissueqty", "rejectedqty", "feedingqty", "fixscrap",
                                    "demandqty","totalcompletqty"
                            })
                            .on("manufactureentryid", "orderentryid")
                            .on("opra", "stockworkprocedureid")
                            .on("processseq", "stockprocessseq")
                            .on("oprno","stockoprno")
                            .finish();

                    // 工序汇报 join 生产备料,工序计划工序分录orm查询
                    DataSet copy = stock.copy();
                    // Collects the operation-entry ids of the rows that survived the stock join,
                    // so only those plan entries are queried.
                    Set<Long> oprentryids = new HashSet<Long>(16);
                    while (copy.hasNext()) {
                        Row next = copy.next();
                        Long oprentryid = next.getLong("oprentryid");
                        oprentryids.add(oprentryid);
                    }
                    // The plan entry id is cast to String before it is joined on oprentryid, which
                    // is read as a string elsewhere in this class, so both keys compare as the
                    // same type.
                    try(DataSet mfttechnicsDataSet = QueryServiceHelper.queryDataSet("query_om_mfttechnics", "om_mfttechnics"
                            , getSelectProperties("om_mfttechnics")
                            ,new QFilter[]{new QFilter("oprentryentity.id","in",oprentryids)},"")) {
                        DataSet mfttechSelect = mfttechnicsDataSet.
                                select(new String[]{"cast(mfttechnics as String) mfttechnics", "oprtotalreportqty",
                                        "headqty", "headunit", "operationqty", "oprunit", "precisionaccount"});
                        // This join adds the cumulative reported quantity, the output-unit
                        // numerator and denominator, and the unit precision values that
                        // verifyFullyIssued uses.
                        DataSet joinedTechnics = stock.join(mfttechSelect)
                                .select(new String[]{"entryid", "completqty", "baseqty", "isprocedure", "isreportpick", "reportcontrol",
                                        "reportcontrolrang", "masterid", "stockMasterId", "isbackflush", "issuemode",
                                        "isbulkmaterial","precisionaccount","iskeypart", "overissuecontrl", "lackraitioqty",
                                        "qtytype", "actissueqty", "rejectedqty", "feedingqty", "fixscrap", "demandqty",
                                        "oprtotalreportqty", "headqty", "headunit", "operationqty", "oprunit","totalcompletqty"})
                                .on("oprentryid", "mfttechnics")
                                .finish();

                        // 工序汇报 join 生产备料,工序计划工序分录 join 物料 orm查询
                        DataSet copyResult = joinedTechnics.copy();
                        // Product and stock material ids are collected from a copy so that
                        // joinedTechnics stays unread for the next join.
                        Set<Long> masterids = new HashSet<Long>();
                        Set<Long> stockMasterIds = new HashSet<>();
                        // 收集产品物料和备料物料的id
                        copyResult.forEach(t->{
                        	// Product material ids come from masterid and component ids from
                        	// stockMasterId. Each set is queried separately so the two name pairs
                        	// stay distinct.
                        	stockMasterIds.add(t.getLong("stockMasterId"));
                        	masterids.add(t.getLong("masterid"));
                        });
                        // 生产订单分录,工序汇报，生产备料单，工序计划，物料
                        try(DataSet materials = QueryServiceHelper.queryDataSet("queryMaterial","bd_material",getSelectProperties("masterid"),new QFilter[]{new QFilter("id","in",masterids)},"")) {
                            // Adds the product material number and name under number and name.
                            DataSet joinedMaterials = joinedTechnics.join(materials)
                                    .select(new String[]{"entryid", "completqty", "baseqty", "isprocedure", "isreportpick", "reportcontrol",
                                            "reportcontrolrang", "number", "name", "stockMasterId", "isbackflush", "issuemode",
                                            "isbulkmaterial","precisionaccount","iskeypart", "overissuecontrl", "lackraitioqty",
                                            "qtytype", "actissueqty", "rejectedqty", "feedingqty", "fixscrap", "demandqty",
                                            "oprtotalreportqty", "headqty", "headunit", "operationqty", "oprunit","totalcompletqty"})
                                    .on("masterid", "id")
                                    .finish();
                            // 获取备料物料
                            try(DataSet stockMaterials = QueryServiceHelper.queryDataSet("queryStockMaterial","bd_material",getSelectProperties("stockMasterId"),new QFilter[]{new QFilter("id","in",stockMasterIds)},"")) {
                                // 生产订单分录,工序汇报，生产备料单，工序计划，物料 join 备料物料
                                DataSet joinedStockMaterials = joinedMaterials.join(stockMaterials)
                                        .select(new String[]{"entryid", "completqty", "baseqty", "isprocedure", "isreportpick", "reportcontrol",
                                                "reportcontrolrang", "number", "name", "materialnumber", "materialname", "isbackflush",
                                                "issuemode", "isbulkmaterial", "iskeypart", "overissuecontrl", "lackraitioqty",
                                                "qtytype", "actissueqty", "rejectedqty", "feedingqty", "fixscrap","precisionaccount",
                                                "demandqty", "oprtotalreportqty", "headqty", "headunit", "operationqty", "oprunit","totalcompletqty"})
                                        .on("stockMasterId", "id")
                                        .finish();
                                // Each row is one report entry paired with one stock line. The
                                // stock flags decide whether the issued quantity must be checked.
                                while (joinedStockMaterials.hasNext()){
                                    Row next = joinedStockMaterials.next();
                                    String reportcontrolrang = next.getString("reportcontrolrang");
                                    String isbackflush = next.getString("isbackflush");
                                    // These Boolean values are unboxed by the ! and && operators
                                    // below, so a null value in the row would throw
                                    // NullPointerException.
                                    Boolean isbulkmaterial = next.getBoolean("isbulkmaterial");
                                    String issuemode = next.getString("issuemode");
                                    Boolean iskeypart = next.getBoolean("iskeypart");
                                    // 汇报控制范围
                                    switch (reportcontrolrang){
                                        case "A":
                                            if ("A".equals(isbackflush)
                                                    && !isbulkmaterial
                                                    && !("C".equals(issuemode))){
                                                // 检查领料数量是否足够
                                                verifyFullyIssued(next,mapping);
                                            }
                                            break;
                                        case "B":
                                            if (iskeypart
                                                    && !isbulkmaterial
                                                    && !("C".equals(issuemode))){
                                                // 检查领料数量是否足够
                                                verifyFullyIssued(next,mapping);
                                            }
                                            break;
                                        case "C":
                                            if (!isbulkmaterial
                                                    && !("C".equals(issuemode))){
                                                // 检查领料数量是否足够
                                                verifyFullyIssued(next,mapping);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * 是否够料
     * mapping 分录id到数据包下标
     */
    private void verifyFullyIssued(Row row,Map<Long,Integer> mapping) {
        // Compares the net issued quantity (actual issue minus returned plus fed) with a required
        // quantity. The calculated need is (demand − fixed scrap) × (cumulative reported + this
        // report) × headqty ÷ (baseqty × operationqty). For example, demand 10, scrap 0, 40 + 10
        // reported, headqty 1, baseqty 100 and operationqty 1 give 10 × 50 × 1 ÷ 100 = 5. Any
        // message is attached to the bill found through mapping.
        BigDecimal actissueqty = row.getBigDecimal("actissueqty");  // 实发数量
        BigDecimal rejectedqty = row.getBigDecimal("rejectedqty");  // 已退库数量
        BigDecimal feedingqty = row.getBigDecimal("feedingqty");    // 补料数量
        BigDecimal oprtotalreportqty = row.getBigDecimal("oprtotalreportqty");     // 工序计划中累计汇报数量

        BigDecimal completqty = row.getBigDecimal("completqty");    // 工序汇报的本次完成数量
        BigDecimal headqty = row.getBigDecimal("headqty");  //工序产量单位分子
        // 单位精度
        Integer headunit = row.getInteger("headunit");
        // 取数精度
        Integer precisionaccount =row.getInteger("precisionaccount");

        BigDecimal operationqty = row.getBigDecimal("operationqty");//工序产量单位分母
        Integer oprunit = row.getInteger("oprunit");//工序产量单位精度
        BigDecimal demandqty = row.getBigDecimal("demandqty");
        BigDecimal fixscrap = row.getBigDecimal("fixscrap");

        BigDecimal baseqty = row.getBigDecimal("baseqty");//基本数量
        String qtytype = row.getString("qtytype");
        String overissuecontrl = row.getString("overissuecontrl");
        BigDecimal lackraitioqty = row.getBigDecimal("lackraitioqty");//允许欠料比率
        String reportcontrol = row.getString("reportcontrol");//汇报控制
        // totalcompletqty is used only in the message text, where it is scaled to the operation
        // unit's precision.
        BigDecimal totalcompletqty = oprtotalreportqty.add(completqty); //工序计划中的累计汇报数量+本次汇报数量

        Long entryid = row.getLong("entryid");
        // For example, issued 8, returned 2 and fed 1 give a net issue of 7.
        BigDecimal actualIssue = actissueqty.subtract(rejectedqty).add(feedingqty);
        
        // The multiplication happens before the division, so rounding is applied only once.
        BigDecimal dividend = demandqty.subtract(fixscrap).multiply(
        		// 工序计划中汇报数量（累计汇报数量 + 本次汇报数量）* 工序产量单位分子
        		oprtotalreportqty.add(completqty)).multiply(headqty);
        // 分母：基本数量*工序产量单位分母
        BigDecimal divisor = baseqty.multiply(operationqty);
        // 按工序产量单位的精度和取数精度计算
        BigDecimal calcQty = dividend.divide(divisor,headunit,precisionaccount);

        // 根据用量类型、超领控制原则、欠料比率三个条件，计算出最终用量；
        BigDecimal requiredQty = null;
        // Quantity type "B" requires the full demandqty. Types "A" and "C" use the over-issue
        // rule: rule "A" requires the calculated need, and rule "B" requires the smaller of the
        // calculated need and lackraitioqty. For example, a need of 5 with lackraitioqty 4
        // requires 4. Any other combination leaves the requirement unset.
        switch (qtytype){
            case "B":
                requiredQty = demandqty;
                break;
            case "A":
            case "C":
                switch (overissuecontrl) {
                    case "A":
                        requiredQty = calcQty;
                        break;
                    case "B":
                        if (calcQty.compareTo(lackraitioqty) < 0) {
                            requiredQty = calcQty;
                        }else {
                            requiredQty = lackraitioqty;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // 实际领料和需要领料为空时视为0处理
        if (actualIssue == null){
            actualIssue = BigDecimal.ZERO;
        }
        // An unset requirement becomes zero, so the line is flagged only if its net issue is
        // negative.
        if (requiredQty == null){
            requiredQty = BigDecimal.ZERO;
        }
        // 判断实际领料（实发数量-已退库数量+补料数量）是否小于需要领料
        if (actualIssue.compareTo(requiredQty) < 0){
            // mapping resolves the summary-entry id to its bill, so the message lands on the bill
            // that owns the entry.
            Integer index = mapping.get(entryid);
            String materialnumber = row.getString("materialnumber");
            String materialname = row.getString("materialname");

            String number = row.getString("number");
            String name = row.getString("name");
            // 存在未完全领料的物料：工序汇报产品编码“X” 产品名称“XX” 累计汇报数量“XXX”，物料编码“XXX” 物料名称“XX”应领用“XXX”，实际领用“XXX”。
            String format = String.format(ResManager.loadKDString("存在未完全领料的物料：工序汇报产品编码“%1$s” 产品名称“%2$s” 累计汇报数量“%3$s”，物料编码“%4$s” 物料名称“%5$s”应领用“%6$s”，实际领用“%7$s”。", "ProcessReportValidator_8", "mmc-om-opplugin", new Object[0]),
                    number, name, totalcompletqty.setScale(oprunit).toPlainString(), materialnumber, materialname, requiredQty.setScale(headunit, precisionaccount).toPlainString(), actualIssue.setScale(headunit, precisionaccount).toPlainString());
            // The transaction type's report control decides the severity: "A" gives a warning, "B"
            // gives an error that blocks the audit, and any other value reports nothing.
            switch (reportcontrol){
                case "A":
                    this.addWarningMessage(this.dataEntities[index], format);
                    break;
                case "B":
                    this.addErrorMessage(this.dataEntities[index], format);
                    break;
                default:break;
            }
        }
    }

    /**
     * @Description 获取查询字段
     * @param billType 单据类型
     * @return java.lang.String
     */
    private String getSelectProperties(String billType){
        // Returns a comma-separated field list for the given query key, or an empty string for an
        // unknown key. The aliases set here are the column names that the select and on clauses in
        // transactionTypeCheck rely on, so renaming one breaks those joins.
        StringJoiner stringJoiner = new StringJoiner(",");
        switch (billType){
            case "om_mftorder":
                stringJoiner.add("transactiontype");
                // The alias entryId is the key that report rows join on through
                // manufactureentryid.
                stringJoiner.add("treeentryentity.id as entryId");
                stringJoiner.add("treeentryentity.baseqty AS baseqty");
                stringJoiner.add("billno");
                break;
            case "mpdm_omtransactproduct":
                stringJoiner.add("id");
                stringJoiner.add("isprocedure");
                stringJoiner.add("isreportpick");
                stringJoiner.add("reportcontrol");
                stringJoiner.add("reportcontrolrang");
                break;
            case "om_mftstock":
                // Stock-side columns are aliased with a "stock" prefix so they do not clash with
                // the report's opra, processseq and oprno columns in the same join.
                stringJoiner.add("orderentryid.id as orderentryid");
                stringJoiner.add("stockentry.materialid.masterid as stockMasterId");
                stringJoiner.add("stockentry.isbackflush as isbackflush");
                stringJoiner.add("stockentry.issuemode as issuemode");
                stringJoiner.add("stockentry.isbulkmaterial as isbulkmaterial");
                stringJoiner.add("stockentry.iskeypart as iskeypart");
                stringJoiner.add("stockentry.overissuecontrl as overissuecontrl");
                stringJoiner.add("stockentry.lackraitioqty as lackraitioqty");
                stringJoiner.add("stockentry.qtytype as qtytype");
                //工序
                stringJoiner.add("stockentry.workprocedureid as stockworkprocedureid");
                stringJoiner.add("stockentry.processseq as stockprocessseq");
                stringJoiner.add("stockentry.oprno as stockoprno");

                stringJoiner.add("stockentry.actissueqty as actissueqty");
                stringJoiner.add("stockentry.rejectedqty as rejectedqty");
                stringJoiner.add("stockentry.feedingqty as feedingqty");
                stringJoiner.add("stockentry.fixscrap as fixscrap");
                stringJoiner.add("stockentry.demandqty as demandqty");
                break;
            case "om_processreport":
                // oprentryid, opra, processseq and oprno are the keys used to join to the stock
                // and operation-plan data.
                stringJoiner.add("sumentry.id AS entryid");
                stringJoiner.add("sumentry.oprentryid AS oprentryid");
                //工序汇报单完工数量
                stringJoiner.add("sumentry.completqty AS completqty");
                stringJoiner.add("sumentry.manufacturenun AS manufacturenun");
                //生产订单分录id
                stringJoiner.add("sumentry.manufactureentryid.id AS manufactureentryid");
                //物料id
                stringJoiner.add("sumentry.material.masterid AS masterid");

                stringJoiner.add("sumentry.opra as opra");
                stringJoiner.add("sumentry.processseq as processseq");
                stringJoiner.add("sumentry.oprno as oprno");
                //累计汇报数量
                stringJoiner.add("sumentry.totalcompletqty as totalcompletqty");
                break;
            case "om_mfttechnics":
                //工序分录id
                stringJoiner.add("oprentryentity.id as mfttechnics");
                //工序分录：工序汇报累计汇报数量
                stringJoiner.add("oprentryentity.oprtotalreportqty as oprtotalreportqty");
                //工序产量单位分子
                stringJoiner.add("oprentryentity.headqty as headqty");
                //工序产量单位精度
                stringJoiner.add("oprentryentity.headunit.precision as headunit");
                //工序产量单位-取数精度
                stringJoiner.add("oprentryentity.headunit.precisionaccount as precisionaccount");
                //工序产量单位分母
                stringJoiner.add("oprentryentity.operationqty as operationqty");
                //工序单位精度
                stringJoiner.add("oprentryentity.oprunit.precision as oprunit");
                break;
            case "masterid":
                stringJoiner.add("id");
                stringJoiner.add("number");
                stringJoiner.add("name");
                break;
            // The stock material's number and name are renamed so they survive alongside the
            // product's number and name in the final join.
            case "stockMasterId":
                stringJoiner.add("id");
                stringJoiner.add("number As materialnumber");
                stringJoiner.add("name As materialname");
                break;
            default:
                break;
        }
        return stringJoiner.toString();
    }

    /**
     * @Description 提交前校验
     * @param i 获取第i个数据包
     * @param operateKey  获取操作key
     * @return void
     **/
    private void submitCheck(int i, String operateKey) {
        // The staff-split checks run only when checkcoopation is false. In "qty" mode the child
        // qtyfield values must add up to the entry's completqty. In "cooportion" mode the
        // proportions must add up to 100. Entries with no child rows are skipped, and each
        // mismatched entry adds the same error text once. The close-date lookup runs in every
        // case.
        DynamicObject obj = this.dataEntities[i].getDataEntity();
        if(!obj.getBoolean("checkcoopation")) {
            if("qty".equals(obj.getString("staffreport"))) {
                DynamicObjectCollection sumentrys = obj.getDynamicObjectCollection("sumentry");
                for(DynamicObject sumentry:sumentrys) {
                    DynamicObjectCollection reportentrys = sumentry.getDynamicObjectCollection("childreportentity");
                    if(reportentrys == null || reportentrys.size() == 0) {
                        continue;
                    }
                    BigDecimal sumQty = BigDecimal.ZERO;
                    for(DynamicObject repent:reportentrys) {
                        sumQty = sumQty.add(repent.getBigDecimal("qtyfield"));
                    }
                    // compareTo ignores scale, so child quantities of 3 and 7 match a completqty
                    // of 10.00.
                    if(sumQty.compareTo(sumentry.getBigDecimal("completqty")) != 0) {
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("汇报数量应等于汇报人员总数。", "ProcessReportValidator_0", "mmc-om-opplugin", new Object[0])));
                    }
                }
            }else if ("cooportion".equals(obj.getString("staffreport"))) {
                DynamicObjectCollection sumentrys = obj.getDynamicObjectCollection("sumentry");
                for (DynamicObject sumentry : sumentrys) {
                    DynamicObjectCollection reportentrys = sumentry.getDynamicObjectCollection("childreportentity");
                    if (reportentrys == null||reportentrys.size() == 0) {
                        continue;
                    }
                    BigDecimal sumQty = BigDecimal.ZERO;
                    for (DynamicObject repent : reportentrys) {
                        sumQty = sumQty.add(repent.getBigDecimal("proportion"));
                    }
                    // For example, 30 and 70 pass, while 30 and 60 give 90 and raise the error.
                    if (sumQty.compareTo(new BigDecimal(100)) != 0) {
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序汇报比例之和应为百分之百。", "ProcessReportValidator_1", "mmc-om-opplugin", new Object[0])));
                    }
                }
            }
        }

        // 核算组织关账日期校验
        checkAcctOrgCloseDate(i, operateKey);

    }

    /**
     * Reads the close date of the accounting org linked to the bill's org and compares it with
     * bookdate. When either date is null, nothing is checked. A close date on or after the booking
     * date counts as closed. Only the "unaudit" key adds an error, so on submit the lookup is made
     * but nothing is reported.
     */
    private void checkAcctOrgCloseDate(int i, String operateKey) {
        DynamicObject obj = this.dataEntities[i].getDataEntity();

        // 核算组织关账日期
        Date date = AcctOrgCloseDateUtil.getAcctOrgCloseDate(obj.getDynamicObject("org").getLong("id"));
        // 单据期间
        Date reportDate = obj.getDate("bookdate");
        if (date != null && reportDate != null && date.compareTo(reportDate) >= 0) {
            String acctOrgName = AcctOrgCloseDateUtil.getAcctOrgName(obj.getDynamicObject("org").getLong("id"));
            if ("unaudit".equals(operateKey)) {
                String format = ResManager.loadKDString("工序汇报单生产组织对应的核算组织(%s)已关账，不允许反审核。", "ProcessReportValidator_2", "mmc-om-opplugin", new Object[0]);
                this.addErrorMessage(this.dataEntities[i], String.format(format, acctOrgName));
            }
        }
    }

    /**
     * @Description entryCol分录的业务状态校验
     * @param operateKey 操作类型
     * @param entryPkValue 分录id
     * @param technicsBill 工序计划单
     * @param entryCol 分录
     * @return java.util.List
     **/
    public static List<String> CheckEntryStatus(String operateKey, Object entryPkValue, DynamicObject technicsBill, DynamicObjectCollection entryCol) {
        // If the plan's billstatus is not "C", returns a single message right away. Otherwise it
        // looks at the entry whose key matches. A voided entry adds a message and the loop
        // continues. A non-voided entry asks CheckManuOrderUtil about the plan's production-order
        // entry (mftentryseq). An empty answer returns at once with what has been gathered, and a
        // non-empty answer is added.
        List<String> errors = new ArrayList<>();

        // 工序计划单未审核
        if(!"C".equals(technicsBill.getString("billstatus"))) {
            errors.add(String.format(ResManager.loadKDString("工序计划[%s]未审核。", "ProcessReportValidator_3", "mmc-om-opplugin", new Object[0]), technicsBill.getString("billno")));
            return errors;
        }

        // 校验工序分录的业务状态
        for(int j = 0; j < entryCol.size(); j++) {
            if(entryPkValue.toString().equals(entryCol.get(j).getPkValue().toString())) {
                // The buffer starts empty, so an operateKey other than "row_start" or "row_finish"
                // leads to the early return below.
                StringBuffer error = new StringBuffer();

                // 工序作废
                if (entryCol.get(j).getBoolean("oprinvalid")) {
                    String format = String.format(ResManager.loadKDString("工序计划“%1$s”，工序序列“%2$s”，工序号“%3$s”已作废。",
                            "ProcessReportValidator_7", "mmc-om-opplugin", new Object[0]), technicsBill.getString("billno"),
                            entryCol.get(j).getString("oprparent"), entryCol.get(j).getString("oprno"));
                    errors.add(format);
                    continue;
                }

                switch (operateKey) {
                    //开工
                    case "row_start":
                        // The two branches make the same call and differ only in the action label
                        // passed in.
                        error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkBizStatus",technicsBill.getString("billno"),
                                ResManager.loadKDString("执行至开工","ProcessReportValidator_5","mmc-om-opplugin",new Object[0]),
                                        technicsBill.getDynamicObject("mftentryseq").getPkValue());
                        break;
                    //完工
                    case "row_finish":
                        error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkBizStatus",technicsBill.getString("billno"),
                                ResManager.loadKDString("执行至完工","ProcessReportValidator_6","mmc-om-opplugin",new Object[0]),
                                        technicsBill.getDynamicObject("mftentryseq").getPkValue());
                        break;
					default:
						break;
                }

                if(error.length() <= 0) {
                    return errors;
                }
                errors.add(error.toString());
            }
        }
        return errors;
    }

    /**
     * Builds the field list that auditCheck loads for each operation plan. billno, billstatus,
     * mftentryseq, oprqty, oprtotalqualifiedqty, oprinvalid, oprparent and oprno are read by
     * auditCheck or CheckEntryStatus, so removing one of them breaks those reads. Every item but
     * the last ends with a comma.
     */
    private String selectProperties() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("id,");
        strBuilder.append("qty").append(',');				// 生产数量
        strBuilder.append("processroute").append(',');		// 工艺路线
        strBuilder.append("planstarttime").append(',');		// 计划开始时间
        strBuilder.append("planfinishtime").append(',');	// 计划完工时间
        strBuilder.append("baseqty").append(',');			// 基本数量
        strBuilder.append("mftentryseq").append(',');		// 生产订单分录
        strBuilder.append("billno").append(',');			// 单据编号
        strBuilder.append("billstatus").append(',');		// 单据状态
        strBuilder.append("modifytime").append(',');		// 修改时间
        strBuilder.append("modifier").append(',');			// 修改人
        strBuilder.append("manufactureorderseq").append(',');// 生产订单序列

        strBuilder.append("proentryentity").append('.').append("processseqqty").append(',');		// 工段 序列数量
        strBuilder.append("proentryentity").append('.').append("processseq").append(',');			// 工段 序列
        strBuilder.append("proentryentity").append('.').append("processplanbegintime").append(',');	// 工段 计划开始时间
        strBuilder.append("proentryentity").append('.').append("processplanendtime").append(',');	// 工段 计划完工时间

        strBuilder.append("oprentryentity").append('.').append("oprplanbegintime").append(',');		// 工序 计划开始时间
        strBuilder.append("oprentryentity").append('.').append("oprno").append(',');				// 工序 工序号
        strBuilder.append("oprentryentity").append('.').append("oprplanfinishtime").append(',');	// 工序 计划完工时间
        strBuilder.append("oprentryentity").append('.').append("headqty").append(',');				// 工序 工序产量单位分子
        strBuilder.append("oprentryentity").append('.').append("operationqty").append(',');			// 工序 工序产量单位分母
        strBuilder.append("oprentryentity").append('.').append("operationunit").append(',');		// 工序 工序产量单位
        strBuilder.append("oprentryentity").append('.').append("oprstandardqty").append(',');		// 工序 标准数量
        strBuilder.append("oprentryentity").append('.').append("oprqty").append(',');				// 工序 数量
        strBuilder.append("oprentryentity").append('.').append("oprproductionqty").append(',');		// 工序 生产数量
        strBuilder.append("oprentryentity").append('.').append("oprstatus").append(',');			// 工序 状态
        strBuilder.append("oprentryentity").append('.').append("oproperation").append(',');			// 工序 操作
        strBuilder.append("oprentryentity").append('.').append("oprtotalqualifiedqty").append(',');	// 工序 累计合格品数量
        strBuilder.append("oprentryentity").append('.').append("oprparent").append(',');			// 工序 所属工序序列

        strBuilder.append("oprentryentity").append('.').append("oprinvalid");						// 工序 是否作废
        return strBuilder.toString();
    }

}
