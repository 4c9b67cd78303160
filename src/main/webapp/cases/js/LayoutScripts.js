/* Client-side functions of the layouts: the layout editor's labels, popups and forms (LayoutPart) and the inputs of edit pages. */

function my_getelementbyid( id )
{
    return document.getElementById( id );
}

/* shows the popup of an editor label below the mouse, hiding any other */
var layoutOpenPopup = null;
function togglePopup( event, id )
{
    var popup = my_getelementbyid( id );
    if ( layoutOpenPopup != null && layoutOpenPopup != popup )
        layoutOpenPopup.style.display = "none";
    if ( popup.style.display == "block" )
    {
        popup.style.display = "none";
        layoutOpenPopup = null;
        return;
    }
    popup.style.left = ( event.pageX + 5 ) + "px";
    popup.style.top = ( event.pageY + 5 ) + "px";
    popup.style.display = "block";
    layoutOpenPopup = popup;
}

/* the editor form (layoutEditorForm) sends an operation on a part: edit, delete, fwd, bck, saveFile */
function doOper( op, id )
{
    if ( op == "delete" && !confirm( "Delete " + id + " and everything in it?" ) )
        return;
    var f = document.forms[ "layoutEditorForm" ];
    f.cOp.value = op;
    f.cID.value = id;
    f.scrollx.value = window.pageXOffset;
    f.scrolly.value = window.pageYOffset;
    f.submit();
}

/* asks for the type of a new part, inserted into parentID first (location false) or after the part location */
function addChild( layoutType, parentID, location, extra )
{
    var chooser = my_getelementbyid( "layoutPartChooser" );
    var f = document.forms[ "layoutEditorForm" ];
    f.cID.value = parentID;
    f.cLocation.value = location ? location : "false";
    if ( layoutOpenPopup != null )
        layoutOpenPopup.style.display = "none";
    chooser.style.left = ( window.pageXOffset + 40 ) + "px";
    chooser.style.top = ( window.pageYOffset + 40 ) + "px";
    chooser.style.display = "block";
}

/* sends the part type chosen in the chooser of addChild */
function addChildChosen()
{
    var f = document.forms[ "layoutEditorForm" ];
    f.cPartType.value = my_getelementbyid( "layoutPartType" ).value;
    f.cOp.value = "add";
    f.scrollx.value = window.pageXOffset;
    f.scrolly.value = window.pageYOffset;
    f.submit();
}

/* marks a part as selected or not */
var layoutSelected = {};
function toggleNodeSelection( id )
{
    layoutSelected[ id ] = !layoutSelected[ id ];
    var link = my_getelementbyid( id + "_selLnk" );
    link.style.backgroundColor = layoutSelected[ id ] ? "#FFFF00" : "";
}

/* puts an image (src without extension: .gif) into the node */
function getImage2node( node, src, w, h, attrs )
{
    node.innerHTML = "<img src=\"" + src + ".gif\" width=\"" + w + "\" height=\"" + h + "\" border=0 " + attrs + ">";
}

/* shows or hides the body (id_body) of a part, and keeps the state in the link id_lnk */
function collapse( id )
{
    var body = my_getelementbyid( id + "_body" );
    if ( body != null )
        body.style.display = body.style.display == "none" ? "" : "none";
    showCollapsed( id );
}

function showCollapsed( id )
{
    var body = my_getelementbyid( id + "_body" );
    var link = my_getelementbyid( id + "_lnk" );
    if ( link != null )
        link.innerHTML = body != null && body.style.display == "none" ? "[+]" : "[-]";
}

/* the check box image of a boolean property: flips the hidden value (true/false) and the image */
function toggleCB( id )
{
    var input = my_getelementbyid( id );
    var on = input.value != "true";
    input.value = on ? "true" : "false";
    my_getelementbyid( id + "_img" ).src = on ? "/imadmin/art/check.gif" : "/imadmin/art/uncheck.gif";
}

/* opens the radar window */
function openRadar( width, height )
{
    window.open( "about:blank", "Radar", "width=" + parseInt( width ) + ",height=" + parseInt( height ) + ",resizable=yes" );
}

/* inputs of an edit page, by name: their kind (simpleQE, DA, ...) */
var layoutInputs = {};
function registerInput( name, kind )
{
    layoutInputs[ name ] = kind;
}

function registerHidden( name )
{
    layoutInputs[ name ] = "hidden";
}

/* submits the edit form (it saves the values entered), so the page shows again with their effects */
var isRefreshing = false;
function refresh( f, input )
{
    f.submit();
}

function setDTFocused( f, input, name, focused )
{
}

function setDTAltered( name )
{
    var f = document.forms[ "saveForm" ];
    if ( f )
        refresh( f, null );
}

/* opens a popup window (default 800 x 400) */
function IMpopup( url, name, w, h )
{
    return window.open( url, name, "width=" + ( w ? w : 800 ) + ",height=" + ( h ? h : 400 ) + ",resizable=yes,scrollbars=yes" );
}

/* the same, unless the page is being refreshed */
function IMpopupIfNotRefresh( url, name, w, h )
{
    if ( !isRefreshing )
        return IMpopup( url, name, w, h );
}
