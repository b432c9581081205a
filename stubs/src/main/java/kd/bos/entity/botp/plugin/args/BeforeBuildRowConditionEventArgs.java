// Stand-in of the host platform: the arguments of beforeBuildRowCondition of a convert plug-in.
package kd.bos.entity.botp.plugin.args;

public class BeforeBuildRowConditionEventArgs {
}
