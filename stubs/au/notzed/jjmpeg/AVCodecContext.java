// Stand-in for jjmpeg's AVCodecContext (the FFmpeg codec context binding); jjmpeg is served by
// no registry here. CameraSurfaceRenderer only declares a field of this type, so it is empty.
package au.notzed.jjmpeg;

public class AVCodecContext {
}
