// Stand-in of the host platform: the base of convert (push/draw) plug-ins; the convert pipeline calls the events in order.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildGroupModeEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;

public abstract class AbstractConvertPlugIn {
	private MainEntityType srcMainType;
	private MainEntityType tgtMainType;
	private ConvertOpType opType;

	/** Called by the pipeline before the first event. */
	public void initialize(MainEntityType srcMainType, MainEntityType tgtMainType, ConvertOpType opType) {
		this.srcMainType = srcMainType;
		this.tgtMainType = tgtMainType;
		this.opType = opType;
	}

	public MainEntityType getSrcMainType() {
		return srcMainType;
	}

	public MainEntityType getTgtMainType() {
		return tgtMainType;
	}

	public ConvertOpType getOpType() {
		return opType;
	}

	public void initVariable(InitVariableEventArgs e) {
	}

	public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
	}

	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
	}

	public void beforeGetSourceData(BeforeGetSourceDataEventArgs e) {
	}

	public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
	}

	public void beforeBuildGroupMode(BeforeBuildGroupModeEventArgs e) {
	}

	public void beforeCreateTarget(BeforeCreateTargetEventArgs e) {
	}

	public void afterCreateTarget(AfterCreateTargetEventArgs e) {
	}

	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
	}

	public void beforeCreateLink(BeforeCreateLinkEventArgs e) {
	}

	public void afterCreateLink(AfterCreateLinkEventArgs e) {
	}

	public void afterConvert(AfterConvertEventArgs e) {
	}

	public void afterBuildDrawFilter(AfterBuildDrawFilterEventArgs e) {
	}
}
