/* STAND-IN for the native video engine: filled by the video work. */
