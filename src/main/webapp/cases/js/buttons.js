/* Client-side button and image functions that JSHelper and Button emit, in their plainest form:
   a button is written as a text button labelled with its alt text. */

function imAttr( attrs, name )
{
    var m = new RegExp( name + "=[\"']([^\"']*)[\"']" ).exec( attrs );
    return m ? m[1] : null;
}

function imLabel( text )
{
    return decodeURIComponent( text.replace( /\+/g, " " ) );
}

function imButtonHtml( btn, w, h, attrs )
{
    var label = imAttr( attrs, "alt" ) || btn;
    var size = ( w > 0 ? " width: " + w + "px;" : "" ) + ( h > 0 ? " height: " + h + "px;" : "" );
    return "<span class=\"imButton\" style=\"border: 1px outset; padding: 1px 6px; cursor: pointer;" + size + "\" "
        + attrs + ">" + label + "</span>";
}

/* the button btn (w, h: size, 0 for none; attrs: extra attributes) */
function getButtonFull( btn, w, h, attrs )
{
    document.write( imButtonHtml( btn, w, h, attrs ) );
}

/* the same button, put into the element of the given id */
function addButtonFullTo( id, btn, w, h, attrs )
{
    document.getElementById( id ).innerHTML = imButtonHtml( btn, w, h, attrs );
}

/* a button labelled with the URL-encoded text btn */
function writeDynamicButton( btn, alt, attrs, enabled )
{
    document.write( "<button type=\"button\" title=\"" + alt + "\"" + attrs + ( enabled ? "" : " disabled" ) + ">"
        + imLabel( btn ) + "</button>" );
}

/* a submit button labelled with the URL-encoded text btn, sending name=value */
function getInputLocalizedButton( btn, name, value )
{
    document.write( "<button type=\"submit\" name=\"" + name + "\" value=\"" + value + "\">" + imLabel( btn ) + "</button>" );
}

/* the image img: a name without a leading "/" is one of /cases/art/ */
function getImageFull( img, w, h, attrs )
{
    var src = ( img.charAt( 0 ) == "/" ? img : "/cases/art/" + img ) + ".gif";
    document.write( "<img src=\"" + src + "\"" + ( w > 0 ? " width=\"" + w + "\"" : "" ) + ( h > 0 ? " height=\"" + h + "\"" : "" )
        + " " + attrs + ">" );
}

/* shows text in the status line */
function ws( text )
{
    window.status = text;
}
