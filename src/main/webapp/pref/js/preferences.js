/* Client-side functions of the preferences page (/pref/preferences.jsp). */

/* the media type changed (byUser: chosen in the page): the compression choice is shown anew */
function onMediaTypeSelected( byUser )
{
    onMediaCompressionSelected();
}

/* the compression select takes the color of its chosen option (GoldenRod marks "As is") */
function onMediaCompressionSelected()
{
    var sel = document.getElementById( "up_media_compression" );
    if ( sel && sel.selectedIndex >= 0 )
        sel.style.color = sel.options[ sel.selectedIndex ].style.color;
}
