// Stand-in for the NDK's C++ runtime libstlport_shared.so, which MainActivity loads before
// `example`: an empty library, since the system's libstdc++ does that work here.
