/*
 * Holds, as public fields set once by the constructor, a codec library path and the names of its
 * factory init and deinit functions.
 */
package com.nortarex.utils;

public class CodecInfo {
   
    public String mLibraryPath;
    public String mFactoryInitFunction;
    public String mFactoryDeinitFunction;
    public CodecInfo(String librarypath,String init,String deinit)
    {
        mLibraryPath = librarypath;
        mFactoryInitFunction = init;
        mFactoryDeinitFunction = deinit;
    }

}
