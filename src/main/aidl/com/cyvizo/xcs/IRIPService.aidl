// IRIPService.aidl
package com.cyvizo.xcs;

// The PRN (RIP) service that runs in its own process.
interface IRIPService {
    int generatePrnFile(String inputFilePath, String prnConfigName, String outfile);
    void shutdown();
}
