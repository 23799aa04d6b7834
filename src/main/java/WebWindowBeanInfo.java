/*
 * Describes the bean to builder tools as having no properties, with an icon for each kind loaded
 * by file name only once that kind's name field is set.
 */
import java.beans.SimpleBeanInfo;

public class WebWindowBeanInfo extends SimpleBeanInfo {
    // Property Descriptor
    public java.beans.PropertyDescriptor[] getPropertyDescriptors() {
        // An empty array, unlike null, stops introspection from falling back to finding properties
        // by reflection.
        return new java.beans.PropertyDescriptor[0];
    }
    /**
     * These stay null unless set, so getIcon then returns null for that kind.
     */
    String iconColor16x16Filename;
    String iconColor32x32Filename;
    String iconMono16x16Filename;
    String iconMono32x32Filename;
    //Get Icon
	public java.awt.Image getIcon(int iconKind) {
		switch ( iconKind ) {
			case java.beans.BeanInfo.ICON_COLOR_16x16:
				return iconColor16x16Filename != null ? loadImage(iconColor16x16Filename) : null;
			case java.beans.BeanInfo.ICON_COLOR_32x32:
				return iconColor32x32Filename != null ? loadImage(iconColor32x32Filename) : null;
			case java.beans.BeanInfo.ICON_MONO_16x16:
				return iconMono16x16Filename != null ? loadImage(iconMono16x16Filename) : null;
			case java.beans.BeanInfo.ICON_MONO_32x32:
				return iconMono32x32Filename != null ? loadImage(iconMono32x32Filename) : null;
		}
		// Any icon kind outside the four constants also gets null.
		return null;
	}

    Class beanClass = WebWindow.class;
}
