// Stand-in of the master-data app: the template import of stock change bills; its save is the
// host's, which stores each bill through the save operation.
package kd.bd.mpdm.opplugin.stockchange;

import kd.bos.form.plugin.impt.BatchImportPlugin;

public class StockChangeImportTplOp extends BatchImportPlugin {
}
