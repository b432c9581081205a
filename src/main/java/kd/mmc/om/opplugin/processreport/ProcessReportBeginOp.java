/*
 * Audits and unaudits a report bill by writing its summary rows back onto routing records and
 * production orders. Inside the operation transaction, each summary row's repsubentryentity rows
 * are copied onto, or removed from, the matching oprentryentity entry of an om_mfttechnics record,
 * and subentryentity1 is cleared. After the transaction, the summary rows' production order and
 * order entry ids drive the follow-up calls. On audit these are the auditCalMaterial event, a
 * remote use-quantity recalculation, and, under distributed locks, a beginbookdate update on
 * om_mftorder entries and their om_xmftorderlog rows. Unaudit only reruns the recalculation.
 */
package kd.mmc.om.opplugin.processreport;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bd.mpdm.common.utils.MmcLockHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ProcessReportBeginOp extends AbstractOperationServicePlugIn {

  private static Log logger = LogFactory.getLog(ProcessReportBeginOp.class);

  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {

    super.onPreparePropertys(e);
    // Every field read later from the bill or its summary rows must be in this list for the
    // operation to load it, e.g. oprentryid, repsubentryentity, matertype, manufactureid,
    // manufactureentryid, bookdate and ischargeoff.
    e.getFieldKeys().add("reportdate");
    e.getFieldKeys().add("opra");
    e.getFieldKeys().add("oprentryid");
    e.getFieldKeys().add("confirmoprstatus");
    e.getFieldKeys().add("manufacturenun");
    e.getFieldKeys().add("mfttechnics");    
    e.getFieldKeys().add("oprno");    

    //汇报产出信息
    e.getFieldKeys().add("completqty");
    e.getFieldKeys().add("otherproductentity");
    e.getFieldKeys().add("srcorderid2");
    e.getFieldKeys().add("srcorderentryid2");
    e.getFieldKeys().add("qualifyqty2");//合格品
    e.getFieldKeys().add("repsubentryentity");//工序分录新增子分录上的字段
    e.getFieldKeys().add("repactivity");
    e.getFieldKeys().add("repbaseqty");
    e.getFieldKeys().add("repactualqty");
    e.getFieldKeys().add("repactualbegintime");
    e.getFieldKeys().add("repactualfinishtime");

    e.getFieldKeys().add("manufacturenun3");//生产订单编号
    e.getFieldKeys().add("manufacturerow3");//生产订单分录行号
    e.getFieldKeys().add("matertype3");//物料属性
    e.getFieldKeys().add("material3");//物料 
    e.getFieldKeys().add("auxproperty3");//辅助属性
    e.getFieldKeys().add("qualifyqty3");//合格品数量
    e.getFieldKeys().add("scrapqty3");//报废数量
    e.getFieldKeys().add("inwarehouseorg3");//入库组织
    e.getFieldKeys().add("batchno3");//批次
    e.getFieldKeys().add("ownertype3");//货主类型
    e.getFieldKeys().add("inwarconsigner3");//货主
    e.getFieldKeys().add("warehouse3");//仓库
    e.getFieldKeys().add("position3");//仓位
    
    e.getFieldKeys().add("matertype");//物料属性
    e.getFieldKeys().add("manufacturerow");//生产订单分录行号

    e.getFieldKeys().add("material");
    e.getFieldKeys().add("material2");
    e.getFieldKeys().add("auxproperty");
    e.getFieldKeys().add("qualifyqty");
    e.getFieldKeys().add("scrapqty");
    e.getFieldKeys().add("workwasteqty");
    
    
    e.getFieldKeys().add("batchno2");
    e.getFieldKeys().add("batchno");
    e.getFieldKeys().add("qualifyqty2");//合格品
    e.getFieldKeys().add("scrapqty2");//报废
    e.getFieldKeys().add("workwasteqty2");//工废
    
    e.getFieldKeys().add("outputtype2"); //产出类型
    
    e.getFieldKeys().add("unitfield3");
    e.getFieldKeys().add("oprunit");
    e.getFieldKeys().add("repactivityunit2");

    e.getFieldKeys().add("warehousepoint");
    e.getFieldKeys().add("checkcoopation");

    e.getFieldKeys().add("qtyfield");
    e.getFieldKeys().add("staffreport");
    e.getFieldKeys().add("proportion");
    e.getFieldKeys().add("manufactureid");
    e.getFieldKeys().add("manufactureentryid");
    e.getFieldKeys().add("inwarehouseorg2");//入库组织
    e.getFieldKeys().add("ownertype2");//货主类型
    e.getFieldKeys().add("inwarconsigner2");//货主
    e.getFieldKeys().add("warehouse2");//仓库
    e.getFieldKeys().add("position2");//仓位
    e.getFieldKeys().add("processseq");
    e.getFieldKeys().add("oprno");
    e.getFieldKeys().add("manufactureentryid3");

    e.getFieldKeys().add("manuinbillentryid");
    e.getFieldKeys().add("otherproductentity.seq");
    e.getFieldKeys().add("subentryentity1.seq");
    e.getFieldKeys().add("repsubentryentity.seq");
    e.getFieldKeys().add("represources");
    
    e.getFieldKeys().add("produceunit3");//辅单位
    e.getFieldKeys().add("produceunit2");
    e.getFieldKeys().add("receiveqty");
    e.getFieldKeys().add("receiveqty2");
    e.getFieldKeys().add("receiveqty3");
    e.getFieldKeys().add("repairqty");
    e.getFieldKeys().add("repairqty2");
    e.getFieldKeys().add("repairqty3"); 
    e.getFieldKeys().add("conformityqty3");
    e.getFieldKeys().add("discardqty3");
    e.getFieldKeys().add("badconformityqty3");
    e.getFieldKeys().add("badqualifyqty3");
    e.getFieldKeys().add("reworkqty2");
    e.getFieldKeys().add("checkreworkqty");
    e.getFieldKeys().add("junkqty");
    e.getFieldKeys().add("junkqty2"); 
    e.getFieldKeys().add("bookdate");
    e.getFieldKeys().add("ischargeoff");
    // Only this key is qualified with its entry name; the others are listed as bare field keys.
    e.getFieldKeys().add("sumentry.ecostcenter");
    e.getFieldKeys().add("productworkshop");
  }

  @Override
  public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    // Runs after the operation's transaction, so the remote call, the event and the order saves
    // here happen outside the bill's own save.
    String operationKey = e.getOperationKey();
    DynamicObject[] dataEntities = e.getDataEntities();
    // Both sets are string-valued for the JSON event payload and remove duplicates. The ids list
    // is not deduplicated: two summary rows pointing to the same order entry add its id twice.
    Set<String> orderEntryIds = new HashSet<>(20);
    Set<String> orderIds = new HashSet<>(20);
    List<Long> ids = new ArrayList<>(20);
    for (DynamicObject repOut : dataEntities) {
      DynamicObjectCollection entryCol = repOut.getDynamicObjectCollection("sumentry");
      for (DynamicObject billEntry : entryCol) {
        DynamicObject manufactureEntry = billEntry.getDynamicObject("manufactureentryid");
        // The order id is collected for every summary row, while entry ids are collected only for
        // rows that have an order entry reference.
        orderIds.add(billEntry.getString("manufactureid"));
        if (manufactureEntry != null) {
          Object billEntityId = manufactureEntry.getPkValue();
          // The same order entry is recorded twice, once as a string for the event and once as a
          // long for the service call.
          orderEntryIds.add(billEntityId.toString());
          ids.add(manufactureEntry.getLong("id"));
        }
      }
    }
    // On audit the order is fixed: event, then use-quantity recalculation, then the beginbookdate
    // update. Any other operation key does nothing here.
    switch (operationKey) {
      case "audit":
        autoAculUseAndCloseOrder(operationKey, orderEntryIds, orderIds);
        culUseQty(ids);
        auditWithOutTrans(dataEntities);
        break;
      case "unaudit":
        culUseQty(ids);
        break;
      default:
        break;
    }
  }
  
  /**
   * Calls batchCulUseQtyByOrderEntryId in the bd/mpdm IMftOrderService with the entry ids and
   * "om_mftorder". Any failure is rethrown as a KDException. Its message falls back to toString
   * when the cause has none, e.g. a bare NullPointerException gives
   * "java.lang.NullPointerException".
   */
  private void culUseQty(List<Long> ids) {  	
	  try {
	  	DispatchServiceHelper.invokeBizService("bd", "mpdm", "IMftOrderService", "batchCulUseQtyByOrderEntryId", 
	  	          new Object[]{ids, "om_mftorder"});
	    }catch(Exception ex) {
	    	throw new KDException(ex,new ErrorCode("MmcServiceOrderCloseOpAction", ex.getMessage()==null?ex.toString():ex.getMessage()),new Object[0]);
	 }	  	  
  }

  /**
   * 审核后更新物料属性为C的汇总分录所对应生产订单的开工过账日期
   * @param bills 单据数据
   */
  private void auditWithOutTrans(DynamicObject[] bills) {
    // StringUtils.equals is null-safe, so rows with no matertype are skipped, not failed.
    Set<Long> orderEntryids = new HashSet<>(16);
    for (DynamicObject reportbill : bills) {
      DynamicObjectCollection sumentitys = reportbill.getDynamicObjectCollection("sumentry");
      for (DynamicObject obj : sumentitys) {
        String matertype = obj.getString("matertype");
        if (StringUtils.equals("C", matertype)) {
          Long mftentryid =
              obj.get("manufactureentryid") == null ? 0L : obj.getDynamicObject("manufactureentryid").getLong("id");
          orderEntryids.add(mftentryid);
        }
      }
    }
    updateOrderBeginBookDate(bills, orderEntryids);
  }

  /**
   * 单据审核时更新生产订单的开工过账时间与变更日志的开工过账日期
   * @param bills 单据数据
   * @param orderEntryids 分录id信息
   */
  private void updateOrderBeginBookDate(DynamicObject[] bills, Set<Long> orderEntryids) {
    // Returns without locking when there is nothing to update, e.g. when no summary row had
    // matertype "C".
    if (bills == null || bills.length < 1 || orderEntryids == null || orderEntryids.isEmpty()) {
      return;
    }
    //生产订单加锁
    Set<String> lockKeys = new HashSet<>(orderEntryids.size());
    Map<Long, DynamicObject> orderBills = new HashMap<>(16);
    for (Long orderentryid : orderEntryids) {
      // One lock per order entry, e.g. entry 1001 gives the key "updateorderdbookdate/1001".
      lockKeys.add("updateorderdbookdate" + "/" + orderentryid.toString());
    }
    Map<String, DLock> dLocks = MmcLockHelper.createDLocks(lockKeys, false);
    try {
      // Only entries whose lock was obtained are updated. If none were obtained the method
      // returns, and the finally block still releases the created locks.
      Map<String, DLock> successLocks = MmcLockHelper.tryDLocks(dLocks, 100L);
      if (successLocks == null || successLocks.isEmpty()) {
        return;
      } else {
        Set<Long> updateorderEntryids = new HashSet<>(successLocks.size());
        //解析锁值中的单据分录ID
        for (String successLock : successLocks.keySet()) {
          // The entry id is recovered from the key's text after the slash, e.g.
          // "updateorderdbookdate/1001" gives 1001. This relies on the prefix having no slash.
          String[] split = successLock.split("/");
          updateorderEntryids.add(Long.parseLong(split[1]));
        }
        QFilter filters = new QFilter("treeentryentity.id", "in", updateorderEntryids);
        // Loads every order that has at least one locked entry and indexes it by order id, so
        // summary rows can look up their order.
        DynamicObject[] orders = BusinessDataServiceHelper.load("om_mftorder", getOrderSelectors(), filters.toArray());
        for (DynamicObject order : orders) {
          orderBills.put(order.getLong("id"), order);
        }
        if (orderBills.size() > 0) {
          //需要更新订单信息
          Set<DynamicObject> updateData = new HashSet<>(bills.length);
          //需要更新的订单分录IDS
          Set<Long> updateEntryids = new HashSet<>(bills.length);
          //需要更新的订单
          Set<Long> updateOrderids = new HashSet<>(bills.length);
          //比较更新时间，
          for (DynamicObject reportBill : bills) {
            //获取汇报单据的过账时间
            Date bookdate = reportBill.getDate("bookdate");
            //获取汇总分录
            DynamicObjectCollection sumentrys = reportBill.getDynamicObjectCollection("sumentry");
            // Summary rows whose manufactureid is not among the loaded orders are skipped. This
            // includes rows of other material types and rows whose lock failed.
            for (DynamicObject sumentry : sumentrys) {
              //订单id
              Long orderbillId = sumentry.getLong("manufactureid");
              //根据id获取订单
              DynamicObject orderBill = orderBills.get(orderbillId);
              if (orderBill == null) {
                continue;
              }
              DynamicObjectCollection treeentryentitys = orderBill.getDynamicObjectCollection("treeentryentity");
              for (DynamicObject treeentryentity : treeentryentitys) {
                //生产订单分录id
                Long entryid = treeentryentity.getLong("id");
                //生产订单分录父级id
                Long pid = treeentryentity.getLong("pid");
                // An entry is updated when its own id or its parent's pid is locked, so child
                // entries of a locked entry take the same date.
                if (!updateorderEntryids.contains(entryid) && !updateorderEntryids.contains(pid)) {
                  continue;
                }
                //获取开工过账时间
                Date beginbookdate = treeentryentity.getDate("beginbookdate");
                // The stored date is kept when the bill has no bookdate or when the stored date is
                // not later. Example: stored 10th, bookdate 5th, so it becomes the 5th; stored
                // 3rd, so it stays. An empty stored date is always set, even to null when the bill
                // has no bookdate.
                if (beginbookdate != null && (bookdate == null || !beginbookdate.after(bookdate))) {
                  continue;
                }
                treeentryentity.set("beginbookdate", bookdate != null ? DateUtils.getShortDate(bookdate) : null);
                // The same order may be added once per matching entry and bill; the modified entry
                // ids, including child entries, go to the change-log update.
                updateData.add(orderBill);
                updateEntryids.add(entryid);
                updateOrderids.add(orderbillId);
              }
            }
          }
          // Orders are saved first, so updateChangeLog reads the new dates from the same in-memory
          // orders.
          if (updateData.size() > 0) {
            //保存生产订单数据
            SaveServiceHelper.update(updateData.toArray(new DynamicObject[updateData.size()]));
            //更新变更日志
            updateChangeLog(orderBills, updateEntryids, updateOrderids);
          }
        }
      }
    } finally {
      // Releases every lock created, not only those in successLocks.
      if (dLocks != null && dLocks.size() > 0) {
        MmcLockHelper.unDLocks(new ArrayList<>(dLocks.values()));
      }
    }
  }

  /**
   * 更新生产订单的变更日志
   * @param orderBills 订单信息
   * @param updateEntryids 需要更新的订单分录
   * @param updateOrderids 需要更新的订单
   */
  private void updateChangeLog(Map<Long, DynamicObject> orderBills, Set<Long> updateEntryids, Set<Long> updateOrderids) {
    // Fills beginbookdate on matching change-log rows only when the row has none, so an existing
    // log date is never overwritten. The filter pairs any listed order with any listed entry. An
    // entry that belongs to another order gives a null date from getOrderBeginBookDate and is
    // skipped.
    if (updateEntryids == null || updateOrderids == null || updateEntryids.size() < 1 || updateOrderids.size() < 1) {
      return;
    }
    Set<DynamicObject> changelogUpdateData = new HashSet<>(updateOrderids.size());
    QFilter qf = new QFilter("srcbillid", "in", updateOrderids);
    qf.and(new QFilter("srcbillentryid", "in", updateEntryids));
    DynamicObject[] changelogs = BusinessDataServiceHelper.load("om_xmftorderlog", "srcbillid" + "," + "srcbillentryid"
        + "," + "beginbookdate", qf.toArray());
    for (DynamicObject changelog : changelogs) {
      long orderid = changelog.getLong("srcbillid");
      DynamicObject orderBill = orderBills.get(orderid);
      if (orderBill != null) {
        //获取订单分录ID
        Long odentryid = changelog.getLong("srcbillentryid");
        //获取订单的开工过账日期
        Date beginbookdate = getOrderBeginBookDate(orderBill, odentryid);
        if (beginbookdate != null) {
          Object beginbookdateObj = changelog.get("beginbookdate");
          if (beginbookdateObj == null) {
            changelog.set("beginbookdate", beginbookdate != null ? DateUtils.getShortDate(beginbookdate) : null);
            changelogUpdateData.add(changelog);
          }
        }
      }
    }
    if (changelogUpdateData.size() > 0) {
      SaveServiceHelper.update(changelogUpdateData.toArray(new DynamicObject[changelogUpdateData.size()]));
    }
  }

  /**
   * 获取订单分录的开工过账时间
   * @param orderBill 订单数据
   * @param odentryid 分录id
   * @return 开工过账时间
   */
  private Date getOrderBeginBookDate(DynamicObject orderBill, Long odentryid) {
    // Returns the beginbookdate of the entry with this id, or null when the order has no such
    // entry. If ids repeated, the last match would win.
    if (orderBill == null || odentryid == null) {
      return null;
    }
    Date beginbookdate = null;
    DynamicObjectCollection treeentryentitys = orderBill.getDynamicObjectCollection("treeentryentity");
    for (DynamicObject treeentryentity : treeentryentitys) {
      Long entryid = treeentryentity.getLong("id");
      if (!odentryid.equals(entryid)) {
        continue;
      }
      beginbookdate = treeentryentity.getDate("beginbookdate");
    }
    return beginbookdate;
  }


  /**
   * 获取生产订单的属性信息
   * @return 查询字段
   */
  private String getOrderSelectors() {
    // Produces
    // "billno,treeentryentity,treeentryentity.pid,treeentryentity.beginbookdate,treeentryentity.closebookdate",
    // which covers the pid and beginbookdate read in updateOrderBeginBookDate.
    StringBuilder fields = new StringBuilder(200);
    fields.append("billno");
    fields.append("," + "treeentryentity");
    fields.append("," + "treeentryentity" + ".pid");
    fields.append("," + "treeentryentity" + "." + "beginbookdate");
    fields.append("," + "treeentryentity" + "." + "closebookdate");
    return fields.toString();
  }

  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs e) {

    super.beginOperationTransaction(e);

    // Runs inside the operation transaction, so the om_mfttechnics saves done by rewriteRep share
    // it.
    String operateKey = e.getOperationKey();
    DynamicObject[] bills = e.getDataEntities();
    switch (operateKey) {
      case "audit":
        audit(bills);
        break;
      case "unaudit":
        unAudit(bills);
        break;
      default:
    }
    // Hands back the same array, whose summary rows now have subentryentity1 cleared.
    e.setDataEntities(bills);
  }

  //审核时,反写工艺资源汇总的次级界面
  private void audit(DynamicObject[] bills) {
    // Bills with ischargeoff set are skipped entirely: nothing is written back and subentryentity1
    // keeps its rows.
    for (DynamicObject reportbill : bills) {
      DynamicObjectCollection sumentitys = reportbill.getDynamicObjectCollection("sumentry");
      boolean ischargeoff = reportbill.getBoolean("ischargeoff");
      if(!ischargeoff){
      for (DynamicObject obj : sumentitys) {
        rewriteRep(obj, true);
        obj.getDynamicObjectCollection("subentryentity1").clear();
      }
      }
    }

  }

  //反审核时,反写工艺资源次级界面
  private void unAudit(DynamicObject[] bills) {
    // Unlike audit, unaudit does not check ischargeoff. For a skipped bill no copies were added,
    // so nothing matches and only subentryentity1 is cleared.
    for (DynamicObject reportbill : bills) {
      DynamicObjectCollection sumentitys = reportbill.getDynamicObjectCollection("sumentry");
      for (DynamicObject obj : sumentitys) {
        rewriteRep(obj, false);
        obj.getDynamicObjectCollection("subentryentity1").clear();
      }
    }
  }

  /**
   * On audit, appends a copy of each report sub-row to the routing entry and records the report
   * row id in srcentryid. On unaudit, removes the routing rows whose srcentryid equals a report
   * row id. The record is saved in both cases.
   */
  private void rewriteRep(DynamicObject sumEntry, boolean isaudit) {

    DynamicObjectCollection repsubentryentitys = sumEntry.getDynamicObjectCollection("repsubentryentity");

    // oprentryid must be a numeric string, otherwise Long.valueOf throws a NumberFormatException
    // and the operation fails.
    Long oprentryid = Long.valueOf(sumEntry.getString("oprentryid"));

    // Loads the one om_mfttechnics record that owns the operation entry. If none exists, the
    // summary row is left unwritten without error.
    DynamicObject manftech = BusinessDataServiceHelper.loadSingle("om_mfttechnics", selectProperties(),
        new QFilter[] { new QFilter("oprentryentity.id", "=", oprentryid) });
    if (manftech == null) {
      return;
    }
    DynamicObjectCollection manftechentrys = manftech.getDynamicObjectCollection("oprentryentity");

    for (DynamicObject manftechentry : manftechentrys) {
      // The entry is matched by comparing primary keys as strings, because the loaded record holds
      // all of its operation entries.
      if (manftechentry.getPkValue().toString().equals(oprentryid.toString())) {
        DynamicObjectCollection repentitys = manftechentry.getDynamicObjectCollection("repsubentryentity");

        for (int k = 0; k < repsubentryentitys.size(); k++) {
          DynamicObject repentry = repsubentryentitys.get(k);
          if (isaudit) {
            DynamicObject rep = repentitys.addNew();
            rep.set("repactivity", repentry.get("repactivity"));
            rep.set("repbaseqty", repentry.get("repbaseqty"));
            rep.set("repactualqty", repentry.get("repactualqty"));
            rep.set("repactualbegintime", repentry.get("repactualbegintime"));
            rep.set("repactualfinishtime", repentry.get("repactualfinishtime"));
            rep.set("represources", repentry.get("represources"));
            // srcentryid is the link that unaudit later uses to find and remove this copy.
            rep.set("srcentryid", repentry.getPkValue().toString());
            rep.set("seq", repentry.get("seq"));
            continue;
          }

          // Removing shifts later rows left, so i is stepped back to recheck the same index.
          // Example: rows [A,B,C] with A and B matching: removing index 0 gives [B,C], and i
          // returns to 0 so B is removed too.
          for (int i = 0; i < repentitys.size(); i++) {
            if (repentry.getPkValue().toString().equals(repentitys.get(i).getString("srcentryid"))) {
              repentitys.remove(i);
              i--;
            }
          }
        }
      }
    }
    // Saved even when no entry matched or nothing changed.
    SaveServiceHelper.save(new DynamicObject[] { manftech });
  }

  /**
   * Every field ends with a comma except the last, oprinvalid. repsubentryentity.srcentryid and
   * seq must be present for the copies and removals in rewriteRep.
   */
  private String selectProperties() {
    StringBuilder strBuilder = new StringBuilder();
    strBuilder.append("id,");
    strBuilder.append("qty").append(',');
    strBuilder.append("processroute").append(',');
    strBuilder.append("planstarttime").append(',');
    strBuilder.append("planfinishtime").append(',');
    strBuilder.append("baseqty").append(',');
    strBuilder.append("mftentryseq").append(',');
    strBuilder.append("billno").append(',');
    strBuilder.append("billstatus").append(',');
    strBuilder.append("modifytime").append(',');
    strBuilder.append("modifier").append(',');
    strBuilder.append("manufactureorderseq").append(',');
    strBuilder.append("proentryentity").append('.').append("processseqqty").append(',');
    strBuilder.append("proentryentity").append('.').append("processseq").append(',');
    strBuilder.append("proentryentity").append('.').append("processplanbegintime").append(',');
    strBuilder.append("proentryentity").append('.').append("processplanendtime").append(',');
    strBuilder.append("oprentryentity").append('.').append("oprplanbegintime").append(',');
    strBuilder.append("oprentryentity").append('.').append("oprno").append(',');
    strBuilder.append("oprentryentity").append('.').append("oprplanfinishtime").append(',');
    strBuilder.append("oprentryentity").append('.').append("headqty").append(',');
    strBuilder.append("oprentryentity").append('.').append("operationqty").append(',');
    strBuilder.append("oprentryentity").append('.').append("operationunit").append(',');
    strBuilder.append("oprentryentity").append('.').append("oprstandardqty").append(',');
    strBuilder.append("oprentryentity").append('.').append("oprqty").append(',');
    strBuilder.append("oprentryentity").append('.').append("oprproductionqty").append(',');
    strBuilder.append("oprentryentity").append('.').append("oprstatus").append(',');
    strBuilder.append("oprentryentity").append('.').append("oproperation").append(',');
    strBuilder.append("oprentryentity").append('.').append("oprtotalqualifiedqty").append(',');
    strBuilder.append("oprentryentity").append('.').append("oprparent").append(',');

    strBuilder.append("repsubentryentity").append('.').append("repactivity").append(',');
    strBuilder.append("repsubentryentity").append('.').append("repbaseqty").append(',');
    strBuilder.append("repsubentryentity").append('.').append("repactualqty").append(',');
    strBuilder.append("repsubentryentity").append('.').append("repactualbegintime").append(',');
    strBuilder.append("repsubentryentity").append('.').append("repactualfinishtime").append(',');
    strBuilder.append("repsubentryentity").append('.').append("srcentryid").append(',');
    strBuilder.append("repsubentryentity").append('.').append("represources").append(',');
    strBuilder.append("repsubentryentity").append('.').append("seq").append(',');
    strBuilder.append("oprentryentity").append('.').append("oprinvalid");

    return strBuilder.toString();
  }
  
  /**
   * The entry id and order id sets, the operation key and four fixed string flags are serialized
   * by fastjson, where the sets become JSON arrays. The result is published as the
   * auditCalMaterial event for its subscribers.
   */
  private void autoAculUseAndCloseOrder(String operationKey, Set<String> orderEntryids, Set<String> orderids) {   
    Map<String,Object> calparam = new HashMap<>();
    calparam.put("orderentryids", orderEntryids);
    calparam.put("orderids", orderids);
    calparam.put("operate",operationKey);
    calparam.put("iscloseorder", "1");
    calparam.put("isautocal", "0");
    calparam.put("isautoflag", "0");
    calparam.put("modetype", "2");
    String jsonString = JSON.toJSONString(calparam);
    EventServiceHelper.triggerEventSubscribe("auditCalMaterial", jsonString);
  }
}
