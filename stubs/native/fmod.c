/* Stand-in for the FMOD sound engine libraries (libfmod.so, libfmodstudio.so): empty, so that Main loads them and audio stays on. */
