/* macOS only: sets the Dock icon to the application's icon with the PNG over it. */
#import <AppKit/AppKit.h>

int setDockIcon(const unsigned char *png, size_t length)
{
    NSImage *overlay = [[NSImage alloc] initWithData:[NSData dataWithBytes:png length:length]];
    if (overlay == nil)
        return 0;
    dispatch_async(dispatch_get_main_queue(), ^{
        static NSImage *appIcon;
        if (appIcon == nil)
            appIcon = [[NSApp applicationIconImage] copy];
        [NSApp setApplicationIconImage:[NSImage imageWithSize:appIcon.size flipped:NO
                                                drawingHandler:^BOOL(NSRect rect) {
            [appIcon drawInRect:rect];
            [overlay drawInRect:rect];
            return YES;
        }]];
    });
    return 1;
}
