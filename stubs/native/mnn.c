/* Stand-in for the MNN runtime library that MnnDetector loads first; the detector stand-in needs
 * nothing from it. */
int mnn_stand_in;
