// Stand-in of the host platform: the arguments of beforeBuildGroupMode of a convert plug-in.
package kd.bos.entity.botp.plugin.args;

public class BeforeBuildGroupModeEventArgs {
}
