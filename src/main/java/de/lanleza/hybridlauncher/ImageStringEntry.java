/*
 * Holds an image resource id together with a label given either as literal text or as a string
 * resource id that is looked up when the label is read.
 */
package de.lanleza.hybridlauncher;

public class ImageStringEntry
{
    private String name = null;
    private int name_id = 0;
    private int image_id = 0;

    public ImageStringEntry(int n, int id)
    {
        name = null;
        name_id = n;
        image_id = id;
    }

    public ImageStringEntry(String n, int id)
    {
        name = n;
        name_id = 0;
        image_id = id;
    }

    int GetImageId()
    {
        return image_id;
    }

    String GetName()
    {
        // Literal text takes priority; otherwise the resource id is resolved through Utilities.res
        // on every call.
        return name == null ? Utilities.res.getString(name_id) : name;
    }

    boolean Equals(ImageStringEntry e)
    {
        // Compares resolved labels, so a text entry and a resource entry with the same label and
        // image count as equal.
        return GetName().equals(e.GetName()) && GetImageId() == e.GetImageId();
    }
}
