/*
 * Groups a project's name, its lists of frame, layer and mask paths, and its output directory in
 * public fields. The constructor keeps the given list references, so a change made through either
 * reference is seen by both.
 */
package com.renlenex.animator.items;

import java.util.ArrayList;

public class ProjectFiles {
    public String name;
    public ArrayList<String> framePaths;
    public ArrayList<String> layerPaths;
    public ArrayList<String> maskPaths;
    public String outputDir;

    public ProjectFiles(String name,
                        ArrayList<String> framePaths,
                        ArrayList<String> layerPaths,
                        ArrayList<String> maskPaths,
                        String outputDir) {
        this.name = name;
        this.framePaths = framePaths;
        this.layerPaths = layerPaths;
        this.maskPaths = maskPaths;
        this.outputDir = outputDir;
    }
}
