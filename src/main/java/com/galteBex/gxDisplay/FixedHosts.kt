package com.galteBex.gxDisplay

/**
 * The one setting that points the app's fixed hosts (VRM API, VRM login and console, update feeds,
 * short links) somewhere else, e.g. at stand-ins on this machine. The JVM system property
 * `gxdisplay.hosts` holds `host=base` pairs separated by commas, such as
 * `vrmapi.galtebex.com=http://127.0.0.1:8081,vrm.galtebex.com=http://127.0.0.1:8081`.
 * Unset, every address stays as the code gives it.
 */
object FixedHosts {
    private fun overrides(): Map<String, String> =
        System.getProperty("gxdisplay.hosts").orEmpty().split(',')
            .mapNotNull { pair -> pair.split('=', limit = 2).takeIf { it.size == 2 } }
            .associate { (host, base) -> host.trim() to base.trim().trimEnd('/') }

    /** [url] with its scheme and host replaced by the base set for that host, if any. */
    fun url(url: String): String {
        val m = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://([^/:?#]+)(:\\d+)?").find(url) ?: return url
        val base = overrides()[m.groupValues[1]] ?: return url
        return base + url.substring(m.range.last + 1)
    }
}
