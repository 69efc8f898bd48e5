/*
 * Exposes one shared VersionUtil subclass instance; the private constructor blocks further
 * instances.
 */
package com.fasterxml.jackson.datatype.jsonorg;

import com.fasterxml.jackson.core.util.VersionUtil;

class ModuleVersion extends VersionUtil {
    public final static ModuleVersion instance = new ModuleVersion();
    
    private ModuleVersion() {
    }
}
