/* Stand-in for the macOS Dock on other systems: keeps the icon it is handed as a PNG file,
   $BIGLYBT_DOCK_ICON or else /tmp/BiglyBTMacDockPlugin-Dock.png. */
#include <stdio.h>
#include <stdlib.h>

int setDockIcon(const unsigned char *png, size_t length)
{
    const char *path = getenv("BIGLYBT_DOCK_ICON");
    FILE *file = fopen(path ? path : "/tmp/BiglyBTMacDockPlugin-Dock.png", "wb");
    if (file == NULL)
        return 0;
    size_t written = fwrite(png, 1, length, file);
    return fclose(file) == 0 && written == length;
}
