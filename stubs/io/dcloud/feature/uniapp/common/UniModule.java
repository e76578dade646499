// Stands in for the uni-app SDK: the base class of a native module.
package io.dcloud.feature.uniapp.common;

public class UniModule {}
