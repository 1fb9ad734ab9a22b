/*
 * Shape picker panel that also opts into the editor's shape fragment marker type.
 */
package com.renlenex.animator.draw.shape;

import com.renlenex.animator.ui.activity.EditorActivity;

public class DefaultSelectShapeFragment extends SelectShapeFragment implements EditorActivity.ShapeFragmentMarker {


}
