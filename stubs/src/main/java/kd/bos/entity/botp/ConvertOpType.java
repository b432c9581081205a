// Stand-in of the host platform: the kind of convert run a plug-in is called in.
package kd.bos.entity.botp;

public enum ConvertOpType {
	Push, BeforeDraw
}
